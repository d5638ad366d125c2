/*
 * Builds and configures the WebView instances that back browser tabs, and hosts them in Compose.
 * createSecureWebView applies settings based on the incognito flag. It then wires a WebViewClient
 * and a WebChromeClient that write load progress, URL, history flags, errors and pending
 * certificate prompts into the shared WebViewState, while callbacks report committed pages, scroll
 * deltas, popups and long-presses to the caller. For non-incognito tabs given a
 * TelemetryJsInterface, the bridge is attached before any page loads, and a listener script is
 * evaluated after each page whose host passes isPlatformHost. WebViewHost only displays the
 * instance held by the state, and page and image downloads both go through enqueueDownload into
 * DownloadManager.
 */
package com.pelrelix.browser23.ui

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.downloads.DownloadsPrefs
import com.pelrelix.browser23.data.push.TelemetryJsInterface

/**
 * Name under which the bridge appears as a window property; buildTelemetryScript reads the same
 * constant, so the Kotlin and JavaScript sides always agree.
 */
private const val JS_INTERFACE_NAME = "Browser23Telemetry"

/**
 * Build a sandboxed [WebView] with strict security defaults:
 *  - java script allowed (needed for modern sites)
 *  - no file / content access from assets or storage
 *  - third-party cookies blocked in incognito tabs
 *  - download listener routes through [android.app.DownloadManager]
 *
 * [telemetryJsInterface] / [isPlatformHost] — when provided, a [TelemetryJsInterface]
 * instance is registered as [JS_INTERFACE_NAME] on non-incognito tabs and an
 * injection script runs on [android.webkit.WebViewClient.onPageFinished] for hosts
 * accepted by [isPlatformHost].
 */
fun createSecureWebView(
    context: Context,
    state: WebViewState,
    isIncognito: Boolean = false,
    onPageCommitted: (url: String, title: String) -> Unit,
    onScrollDelta: (deltaY: Int) -> Unit,
    onNewWindow: (url: String, isIncognito: Boolean) -> Unit = { _, _ -> },
    isPlatformHost: (String) -> Boolean = { false },
    telemetryJsInterface: TelemetryJsInterface? = null,
    /** Called with the link or image under a long-press. */
    onLongPress: (LongPressTarget) -> Unit = {},
): WebView {
    // A fresh instance per call; the returned view and state.webView are the same object, so the
    // caller and WebViewHost see one tab view.
    val webView = WebView(context)
    // Stored before any client is attached, so the state holds the view before the first callback
    // can fire.
    state.webView = webView

    // Registered before the first load so the object already exists on window when the injected
    // script looks it up; incognito tabs never get the bridge.
    if (telemetryJsInterface != null && !isIncognito) {
        webView.addJavascriptInterface(telemetryJsInterface, JS_INTERFACE_NAME)
    }

    webView.apply {
        overScrollMode = View.OVER_SCROLL_NEVER
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        settings.apply {
            // Core functionality
            javaScriptEnabled = true
            // With multiple windows supported and automatic opening allowed, window.open and
            // target=_blank reach onCreateWindow below instead of loading in this view.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // In incognito, DOM storage, databases and the HTTP cache are off, so pages keep
            // nothing in those stores; LOAD_NO_CACHE sends every request to the network.
            domStorageEnabled = !isIncognito
            databaseEnabled = !isIncognito
            cacheMode = if (isIncognito) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT

            // Security defaults
            allowFileAccess = false
            // Together with allowFileAccess, these stop pages reading file: and content: addresses
            // and stop file pages reaching other origins.
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = true

            // Strip the WebView markers from the UA and append the Browser23 token
            userAgentString = userAgentString
                .replace("; wv)", ")")
                .replace(Regex("""\s*Version/\d+\.\d+\s*"""), " ")
                .replace(Regex("""\s+"""), " ").trim() + " Browser23/0.1"
        }

        // Block third-party cookies in incognito tabs
        if (isIncognito) {
            // Applies to this view only; first-party cookies are still accepted into the
            // process-wide CookieManager store.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        }

        // Every callback here writes into state, so the UI reads load status from WebViewState
        // rather than from the view.
        webViewClient = object : WebViewClient() {
            // Clearing lastError here means a new navigation hides the previous page's error.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                state.isLoading = true
                state.lastError = null
                state.currentUrl = url
            }
            // Back and forward flags are read from the view here because history has changed by
            // the time the page finishes.
            override fun onPageFinished(view: WebView, url: String?) {
                state.isLoading = false
                state.canGoBack = view.canGoBack()
                state.canGoForward = view.canGoForward()
                state.currentUrl = url
                // Inject telemetry script only for non-incognito tabs on platform hosts.
                if (telemetryJsInterface != null && !isIncognito) {
                    val u = url ?: ""
                    val host = u.takeIf { it.isNotEmpty() }
                        ?.let { android.net.Uri.parse(it).host }.orEmpty()
                    if (u.isNotEmpty() && host.isNotBlank() && isPlatformHost(host)) {
                        // Runs on every finished page; the script's window flag stops listeners
                        // being added twice to one document, while each new document installs them
                        // again.
                        view.evaluateJavascript(buildTelemetryScript(u), null)
                    }
                }
            }
            // Also fires for in-page navigations, keeping URL and flags current when
            // onPageFinished does not run; this is the only place onPageCommitted is called.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                state.currentUrl = url
                state.canGoBack = view.canGoBack()
                state.canGoForward = view.canGoForward()
                // The title read here may be empty or stale; onReceivedTitle updates pageTitle
                // separately.
                if (!url.isNullOrEmpty()) onPageCommitted(url, view.title ?: "")
            }
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failures of sub-resources such as images are ignored; only a failed main
                // document sets lastError and ends loading.
                if (request.isForMainFrame) {
                    state.lastError = WebError(
                        code = error.errorCode,
                        description = error.description?.toString().orEmpty(),
                        failingUrl = request.url.toString(),
                    )
                    state.isLoading = false
                }
            }
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // Per-host cache avoids re-prompting on every sub-resource of an
                // already-accepted host. Keyed by host (not the primary error) —
                // accepting once covers every cert failure on that host.
                val host = android.net.Uri.parse(error.url).host.orEmpty()
                // An already-accepted host proceeds at once without a new prompt.
                if (state.isHostAccepted(host)) {
                    handler.proceed()
                    return
                }
                // The handler travels in the prompt so whatever answers it can call proceed or
                // cancel later; until then the load is held.
                state.pendingSslError = SslErrorPrompt(
                    url = error.url,
                    host = host,
                    description = describeSslError(context, error),
                    handler = handler,
                )
                // Loading is marked stopped because the page cannot continue until the prompt is
                // answered.
                state.isLoading = false
            }
        }

        // Progress values (0 to 100) and titles flow into state from here.
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                state.progress = newProgress
            }
            override fun onReceivedTitle(view: WebView, title: String?) {
                state.pageTitle = title
            }
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                // Hand the popup a throwaway WebView, let shouldOverrideUrlLoading
                // extract the URL, forward it to the caller, then destroy it.
                val host = WebView(view.context)
                // The throwaway view's first navigation carries the popup's target URL; it is
                // reported with the opener's incognito flag so the caller can open it in the same
                // mode.
                host.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val url = request.url.toString()
                        onNewWindow(url, isIncognito)
                        v.destroy()
                        // Returning true stops the throwaway view from loading the page itself.
                        return true
                    }
                }
                // The new-window handshake: the transport in resultMsg receives the new view,
                // sendToTarget completes the handoff, and returning true tells WebView a window
                // was created.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = host
                resultMsg.sendToTarget()
                return true
            }
        }

        // Long-press context menu hit-test.
        setOnLongClickListener {
            // hitTestResult describes the element under the last touch; extra holds the URL
            // belonging to it.
            val htr = hitTestResult
            when (htr.type) {
                android.webkit.WebView.HitTestResult.IMAGE_TYPE -> {
                    val src = htr.extra
                    // Returning false leaves the long-press unhandled, so default handling
                    // continues.
                    if (src.isNullOrBlank()) return@setOnLongClickListener false
                    onLongPress(LongPressTarget.Image(src))
                    true
                }
                // Both anchor kinds are reported as a Link carrying whatever extra holds.
                android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE,
                android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                    val href = htr.extra
                    if (href.isNullOrBlank()) return@setOnLongClickListener false
                    onLongPress(LongPressTarget.Link(href))
                    true
                }
                else -> false
            }
        }

        // Page-started downloads go straight to enqueueDownload; the content-length argument is
        // dropped.
        setDownloadListener { url, ua, contentDisposition, mimeType, _ ->
            enqueueDownload(context, url, ua, contentDisposition, mimeType)
        }

        // Track scroll for auto-hide chrome
        setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            val delta = scrollY - oldScrollY
            // Example: scrollY 300 after 250 gives +50 as the page scrolls down; scrolling back to
            // 250 gives -50.
            onScrollDelta(delta)
        }
    }

    // Returned without loading anything; the caller issues the first load.
    return webView
}

/**
 * Host an existing [webView] inside a Compose tree. `factory` only creates a
 * neutral container and `update` swaps the tab's WebView in/out, so the
 * instance owned by [WebViewState] is the one that gets composed.
 * [isRefreshing] and [onRefresh] are not used here.
 */
@Composable
fun WebViewHost(
    webView: WebView? = null,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The container survives recompositions; update compares by identity, so switching tabs swaps
    // views while an unchanged tab is left in place.
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx -> FrameLayout(ctx) },
        modifier = modifier,
        update = { container ->
            val current = container.getChildAt(0)
            if (current !== webView) {
                // With a null webView the container is simply left empty.
                container.removeAllViews()
                // A view can have only one parent, so it is detached from any earlier container
                // first; otherwise addView would throw IllegalStateException.
                webView?.let {
                    (it.parent as? ViewGroup)?.removeView(it)
                    container.addView(it, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ))
                }
            }
        },
    )
}

/**
 * Install one-shot per-page click and scroll-depth listeners that report
 * through [TelemetryJsInterface]. [initialUrl] is unused; the script reads
 * `location.href` itself.
 */
private fun buildTelemetryScript(@Suppress("UNUSED_PARAMETER") initialUrl: String): String = """
(function() {
  if (window.__browser23TelemetryInstalled) return;
  window.__browser23TelemetryInstalled = true;
  var iface = window.${JS_INTERFACE_NAME};
  if (!iface) return;
  var maxScrollY = 0;
  var lastScrollSent = 0;

  document.addEventListener('click', function(e) {
    try {
      iface.onClick(
        location.href,
        Math.round(e.clientX || 0),
        Math.round(e.clientY || 0),
        window.innerWidth || 0,
        window.innerHeight || 0
      );
    } catch (_) {}
  }, { passive: true, capture: true });

  window.addEventListener('scroll', function() {
    var sy = window.scrollY || window.pageYOffset || 0;
    if (sy > maxScrollY) {
      maxScrollY = sy;
      var now = Date.now();
      if (now - lastScrollSent >= 100) {
        lastScrollSent = now;
        try {
          iface.onScrollDepth(
            location.href,
            Math.round(maxScrollY),
            window.innerWidth || 0,
            window.innerHeight || 0
          );
        } catch (_) {}
      }
    }
  }, { passive: true });
})();
""".trimIndent()


/**
 * Picks a message from the primary error; any code not listed, including SSL_INVALID, gets the
 * generic text.
 */
private fun describeSslError(context: android.content.Context, error: SslError): String =
    when (error.primaryError) {
        SslError.SSL_EXPIRED -> context.getString(R.string.web_ssl_expired)
        SslError.SSL_IDMISMATCH -> context.getString(R.string.web_ssl_idmismatch)
        SslError.SSL_NOTYETVALID -> context.getString(R.string.web_ssl_not_yet_valid)
        SslError.SSL_UNTRUSTED -> context.getString(R.string.web_ssl_untrusted)
        SslError.SSL_DATE_INVALID -> context.getString(R.string.web_ssl_date_invalid)
        else -> context.getString(R.string.web_ssl_error)
    }

/**
 * Saves from an image long-press pass no user agent, disposition or MIME type, so the file name
 * comes from the URL alone and the User-Agent header is sent empty.
 */
fun enqueueImageDownload(context: android.content.Context, url: String) {
    enqueueDownload(context, url, null, null, null)
}

/**
 * Shared by page downloads and image saves; each call enqueues at most one request.
 */
private fun enqueueDownload(
    context: android.content.Context,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String?,
) {
    // DownloadManager takes only http and https; a data: or blob: address would throw.
    if (!URLUtil.isNetworkUrl(url)) return
    // Before Android 10, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE;
    // without it the user sees a toast and nothing is enqueued, since the permission is not
    // requested here.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
        val writeGranted =
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!writeGranted) {
            android.widget.Toast.makeText(
                context,
                context.getString(R.string.download_storage_perm_required),
                android.widget.Toast.LENGTH_LONG,
            ).show()
            return
        }
    }
    // Derived from the URL, the Content-Disposition header and the MIME type; the same name is
    // used as the notification title and the saved file name.
    val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
    val req = DownloadManager.Request(Uri.parse(url)).apply {
        setMimeType(mimeType)
        addRequestHeader("User-Agent", userAgent ?: "")
        // Copies the WebView cookies for that URL so the download runs in the page's session; a
        // null result is sent as an empty header.
        val cookies = android.webkit.CookieManager.getInstance().getCookie(url)
        addRequestHeader("Cookie", cookies ?: "")
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        setTitle(filename)
        setDescription(url)
        // Places the file in the shared public Downloads directory under the guessed name.
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
    }
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The id returned by enqueue is recorded in DownloadsPrefs, then a short toast shows the
    // guessed file name.
    val downloadId = dm.enqueue(req)
    DownloadsPrefs(context).add(downloadId)
    android.widget.Toast.makeText(
        context,
        context.getString(R.string.download_started, filename),
        android.widget.Toast.LENGTH_SHORT,
    ).show()
}
