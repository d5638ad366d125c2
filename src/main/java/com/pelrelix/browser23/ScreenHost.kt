package com.pelrelix.browser23

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelrelix.browser23.ui.BookmarksScreen
import com.pelrelix.browser23.ui.BrowserViewModel
import com.pelrelix.browser23.ui.DownloadsScreen
import com.pelrelix.browser23.ui.HistoryScreen
import com.pelrelix.browser23.ui.NotificationCenterScreen
import com.pelrelix.browser23.ui.SettingsScreen
import com.pelrelix.browser23.ui.TabSwitcherScreen
import com.pelrelix.browser23.ui.setup.ImportConfigScreen

/**
 * The sub-screen shown over Home. It has no setter for the screen: every back or close goes
 * through the activity's back dispatcher, where MainActivityContent's BackHandler returns Home.
 */
@Composable
fun ScreenHost(app: App, activity: MainActivity, vm: BrowserViewModel, screen: Screen) {
    val back = remember(activity) { { activity.onBackPressedDispatcher.onBackPressed() } }
    when (screen) {
        Screen.Home -> Unit
        Screen.Import -> ImportConfigScreen(app.configStore, onClose = back)
        Screen.Downloads -> DownloadsScreen(onBack = back)
        Screen.Bookmarks -> BookmarksScreen(vm, onBack = back)
        Screen.History -> HistoryScreen(vm, onBack = back)
        Screen.TabSwitcher -> TabSwitcherScreen(vm, onBack = back)
        Screen.Settings -> SettingsScreen(app.configStore, app.vpnController, onBack = back)
        Screen.NotificationCenter -> NotificationCenterScreen(vm, onBack = back)
    }
}
