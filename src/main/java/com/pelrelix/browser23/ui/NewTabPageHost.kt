/*
 * Adapts the home screen's state holders to the new tab page. It reads the platform list and the
 * active tab, then turns clicks into actions on the active tab's web view state or on the view
 * model.
 */
package com.pelrelix.browser23.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.pelrelix.browser23.data.db.TabEntity
import com.pelrelix.browser23.data.platform.Platform

@Composable
internal fun NewTabPageHost(
    platforms: State<List<Platform>>,
    activeTab: State<TabEntity?>,
    activeState: WebViewState?,
    vm: BrowserViewModel,
    isVpnConnected: Boolean,
    urlFocusRequester: FocusRequester,
    urlBarFocused: MutableState<Boolean>,
) {
    // Remembered without keys, so this lambda keeps the first focus state and requester; it marks
    // the bar focused before asking for focus.
    val onUrlFocus =
        remember {
            {
                urlBarFocused.value = true
                urlFocusRequester.requestFocus()
            }
        }
    // Reading .value here subscribes this composable to both states, so it recomposes when either
    // changes.
    val platformsList = platforms.value
    val tab = activeTab.value
    // A missing tab gives isIncognito false, since null never equals true; the platform and AI
    // mode lambdas are rebuilt when activeState changes and do nothing while it is null.
    NewTabPage(
        platforms = platformsList,
        isIncognito = tab?.isIncognito == true,
        isVpnConnected = isVpnConnected,
        onUrlFocus = onUrlFocus,
        onPlatformClick = remember(activeState) { { url: String -> activeState?.loadUrl(url) } },
        onAiModeClick = remember(activeState) { { activeState?.loadUrl("https://www.google.com/?udm=50") } },
        onIncognitoToggle = remember(vm) { { vm.openIncognitoTab() } },
    )
}
