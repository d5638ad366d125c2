package com.pelrelix.browser23.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.pelrelix.browser23.MainActivity
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore
import com.pelrelix.browser23.vpn.VpnController
import com.pelrelix.browser23.vpn.VpnState
import java.util.WeakHashMap

/**
 * The menu's VPN switch: a connected tunnel goes down; otherwise it needs a network and a profile
 * (without one the import screen opens), then the user's VPN consent, then the first profile connects.
 */
internal fun toggleVpn(
    vpnController: VpnController,
    context: Context,
    noNetworkMsg: String,
    configStore: WireGuardConfigStore,
    prepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vpnState: State<VpnState>,
    pendingMessage: MutableState<String?>,
    noConfigMsg: String,
    onOpenImport: () -> Unit,
) {
    if (vpnState.value is VpnState.Connected) {
        vpnController.disconnect()
        return
    }
    val cm = context.getSystemService(ConnectivityManager::class.java)
    if (cm?.activeNetwork == null) {
        pendingMessage.value = noNetworkMsg
        return
    }
    val name = configStore.list().firstOrNull()
    val raw = name?.let { configStore.loadRaw(it) }
    if (raw == null) {
        pendingMessage.value = noConfigMsg
        onOpenImport()
        return
    }
    val consent = vpnController.prepare()
    if (consent != null) prepareLauncher.launch(consent) else vpnController.connect(raw)
}

/** Leaves URL editing and puts the page's address back in the bar. */
internal fun cancelOmnibox(
    focusManager: FocusManager,
    activeState: WebViewState?,
    urlBarFocused: MutableState<Boolean>,
    urlBarValue: MutableState<TextFieldValue>,
) {
    focusManager.clearFocus()
    urlBarFocused.value = false
    activeState?.let { urlBarValue.value = TextFieldValue(it.currentUrl.orEmpty()) }
}

fun shareCurrentPage(context: Context, url: String, title: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, url)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Asks the launcher to pin a shortcut that opens [url] here; false where pinning is unsupported. */
fun addUrlToHomeScreen(context: Context, url: String, title: String): Boolean {
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
    val open = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
    val shortcut = ShortcutInfoCompat.Builder(context, "url:" + url.hashCode())
        .setShortLabel(title.ifBlank { url.toRegistrable().ifBlank { url } })
        .setIcon(IconCompat.createWithResource(context, android.R.drawable.ic_menu_compass))
        .setIntent(open)
        .build()
    return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
}

private val mobileUserAgents = WeakHashMap<WebView, String>()

/** Switches [webView] between its mobile user agent and a desktop one (the caller reloads). */
fun applyDesktopSiteMode(webView: WebView, desktop: Boolean) {
    val settings = webView.settings
    val mobile = mobileUserAgents.getOrPut(webView) { settings.userAgentString }
    settings.userAgentString = if (desktop) {
        val desktopAgent = mobile.replaceFirst(Regex("\\([^)]*\\)"), "(X11; Linux x86_64)").replace(" Mobile", "")
        if (desktopAgent != mobile) desktopAgent else "Mozilla/5.0 (X11; Linux x86_64) $mobile"
    } else {
        mobile
    }
    settings.useWideViewPort = desktop
    settings.loadWithOverviewMode = desktop
}

fun enterPipMode(activity: Activity) {
    runCatching { activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
}

/** A quarter-size snapshot of the page for the tab switcher; null before the WebView is laid out. */
fun captureWebViewThumbnail(webView: WebView?): Bitmap? {
    val wv = webView ?: return null
    if (wv.width <= 0 || wv.height <= 0) return null
    return runCatching {
        val bmp = Bitmap.createBitmap(wv.width / 4, wv.height / 4, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(0.25f, 0.25f)
        wv.draw(canvas)
        bmp
    }.getOrNull()
}
