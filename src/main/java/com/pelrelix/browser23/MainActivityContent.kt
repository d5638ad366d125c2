package com.pelrelix.browser23

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrelix.browser23.data.consent.ConsentState
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.update.UpdatePrefs
import com.pelrelix.browser23.ui.BrowserViewModel
import com.pelrelix.browser23.ui.HomeScreen
import com.pelrelix.browser23.ui.TelemetryConsentDialog
import com.pelrelix.browser23.ui.UpdateReadyDialog

/**
 * Top-level composition + screen-navigation router for MainActivity.
 */
class MainActivityContent(
    private val activity: MainActivity,
    private val app: App,
) {
    @Composable
    operator fun invoke() {
        // The same view model instance is passed to HomeScreen and ScreenHost, so both share one
        // state.
        val vm: BrowserViewModel = viewModel()
        // remember, not rememberSaveable, so the screen returns to Home when the activity is
        // recreated.
        val screenState = remember { mutableStateOf<Screen>(Screen.Home) }
        var screen by screenState

        // Telemetry consent: ask once while the state is still NOT_ASKED.
        val consent = remember { TelemetryConsent.get(activity) }
        val consentState by consent.state.collectAsState()
        if (consentState == ConsentState.NOT_ASKED) {
            // Lambdas are cached per consent instance so the dialog
            // does not receive new callbacks on every recomposition.
            val onGrant = remember(consent) { { consent.grant() } }
            val onDeny = remember(consent) { { consent.deny() } }
            TelemetryConsentDialog(onGrant = onGrant, onDeny = onDeny)
        }

        // One-time "update ready" prompt, driven by the persisted UpdatePrefs.
        val updatePrefs = remember { UpdatePrefs(activity.applicationContext) }
        // Evaluated once per composition lifetime, so clear() runs at most once here. A pending
        // version of 0 or below keeps the stored flag.
        val initialAlreadyReady = remember {
            var ready = updatePrefs.pendingApkReady
            val pending = updatePrefs.pendingVersionCode
            if (ready && pending > 0 && 60 >= pending) {
                // Stale flag: the pending version is not newer than 60,
                // so drop the persisted update state.
                updatePrefs.clear()
                ready = false
            }
            ready
        }
        // Seeded only from the flag read at first composition. Later changes to UpdatePrefs do not
        // reopen the dialog.
        var showUpdateDialog by remember { mutableStateOf(initialAlreadyReady) }
        val pendingVersion = remember { updatePrefs.pendingVersionName }
        val updateReleaseNotes = remember { updatePrefs.pendingReleaseNotes }
        val updateForced = remember { updatePrefs.pendingForced }

        if (showUpdateDialog) {
            UpdateReadyDialog(
                versionLabel = pendingVersion,
                releaseNotes = updateReleaseNotes,
                forced = updateForced,
                onDismiss = {
                    // A forced update prompt cannot be dismissed.
                    if (!updateForced) {
                        // For a forced update onDismiss does nothing, so the dialog stays up for
                        // the rest of this composition.
                        showUpdateDialog = false
                    }
                },
            )
        }

        // Drain the pending push deep-link whenever it changes.
        LaunchedEffect(activity.pendingPushUrl) {
            // The effect restarts only when pendingPushUrl changes. It is handed the screen state,
            // not its value, so a link that arrives over a sub-screen still returns to Home.
            openPushUrl(activity, vm, screenState)
        }

        // Hardware back on a sub-screen → return Home.
        BackHandler(screen != Screen.Home) {
            screen = Screen.Home
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Stays composed under overlays, so its state survives while a sub-screen is open.
            HomeScreen(
                vpnController = app.vpnController,
                vpnConfigStore = app.configStore,
                onOpenImport = { screen = Screen.Import },
                onOpenBookmarks = { screen = Screen.Bookmarks },
                onOpenHistory = { screen = Screen.History },
                onOpenTabs = { screen = Screen.TabSwitcher },
                onOpenSettings = { screen = Screen.Settings },
                onOpenNotifications = { screen = Screen.NotificationCenter },
                onOpenDownloads = { screen = Screen.Downloads },
                vm = vm,
            )

            // Fullscreen overlay screens stack on top.
            if (screen != Screen.Home) {
                // Opaque theme background so the HomeScreen layer does not
                // show through overlay screens.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    ScreenHost(
                        app = app,
                        activity = activity,
                        vm = vm,
                        screen = screen,
                    )
                }
            }
        }
    }
}
