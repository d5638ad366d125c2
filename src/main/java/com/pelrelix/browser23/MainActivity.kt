/*
 * Runs the browser's main screen: it records any URL that arrives by push extra or view intent,
 * starts the VPN and hosts the Compose UI. The URL is kept in observable state so the UI can react
 * to it; `openPushUrl` later loads it, clears it and switches to Home. The VPN start waits for the
 * enrollment gate, then either asks for user consent or connects right away. Both paths end in
 * `tryAutoConnect`, which uses the first stored config.
 */
package com.pelrelix.browser23

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.pelrelix.browser23.ui.BrowserViewModel
import com.pelrelix.browser23.ui.theme.Browser23Theme
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {

    /**
     * Connects only when the consent screen returns RESULT_OK; if the user declines, the VPN stays
     * off until the next attempt.
     */
    val prepareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) tryAutoConnect()
    }

    /**
     * The result is ignored, so a denied notification permission changes nothing else here.
     */
    private val notifPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    // URL de notificación push recibida via intent (cold start o onNewIntent).
    // Se consume en el LaunchedEffect de MainActivityContent.
    internal var pendingPushUrl: String? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val app = application as App

        // Capturar URL si la actividad se lanzó desde una notificación push
        pendingPushUrl = intent?.let { extractIncomingUrl(it) }

        autoConnectVpn(app)
        maybeRequestNotificationPermission()

        setContent {
            Browser23Theme {
                MainActivityContent(activity = this, app = app)()
            }
        }
    }

    // onNewIntent: se dispara cuando la app ya está abierta.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see the newest one and not the
        // launch intent.
        setIntent(intent)
        // Assigns only a non-null URL, so an intent without a URL does not clear one that is still
        // pending.
        extractIncomingUrl(intent)?.let { pendingPushUrl = it }
    }

    /**
     * A `push_url` extra takes precedence over view data; blank view data yields null.
     */
    private fun extractIncomingUrl(intent: Intent): String? {
        // Push notification: clave "push_url" del intent
        intent.getStringExtra("push_url")?.let { return it }
        // Deep link: URI completa de ACTION_VIEW
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    private fun autoConnectVpn(app: App) {
        lifecycleScope.launch {
            // Wait for enrollment to finish so we get the freshly-fetched VPN config.
            withTimeoutOrNull(35_000L) {
                app.enrollGate.await()
            }
            if (app.configStore.list().isEmpty()) return@launch   // no config yet
            val intent = app.vpnController.prepare()
            // A null intent is taken to mean no consent is needed, so the connection starts
            // directly.
            if (intent == null) tryAutoConnect()
            else prepareLauncher.launch(intent)
        }
    }

    fun tryAutoConnect() {
        val app = application as App
        // Only the first listed config is used; a missing id or a failed load returns without
        // connecting.
        val cfgId = app.configStore.list().firstOrNull() ?: return
        val cfg   = app.configStore.loadRaw(cfgId) ?: return
        app.vpnController.connect(cfg)
    }

    private fun maybeRequestNotificationPermission() {
        // The runtime POST_NOTIFICATIONS permission exists only from API 33, so older devices skip
        // the request.
        if (android.os.Build.VERSION.SDK_INT < 33) return
        val granted = androidx.core.content.ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}

// Consume la URL push pendiente: la carga y vuelve a la pantalla Home
internal fun openPushUrl(
    activity: MainActivity,
    model: BrowserViewModel,
    screen: androidx.compose.runtime.MutableState<Screen>
) {
    val url = activity.pendingPushUrl ?: return
    model.requestLoad(url)
    // Clearing the URL after the load means each URL is consumed once, and a later call with
    // nothing pending leaves the screen unchanged.
    activity.pendingPushUrl = null
    screen.value = Screen.Home
}
