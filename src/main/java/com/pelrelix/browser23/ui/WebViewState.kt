package com.pelrelix.browser23.ui

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state for an attached WebView.
 *
 * Exposes reactive Compose state (loading, progress, error, navigation gates,
 * SSL prompt, URL/title) and imperative navigation commands. Changes to these
 * backing fields trigger recomposition through
 * [mutableStateOf][androidx.compose.runtime.mutableStateOf].
 *
 * Writers are internal to the module; readers may be anyone.
 *
 * @property isLoading Whether a top-level load is in progress.
 * @property progress Page load progress.
 * @property lastError Most recent error, or `null`.
 * @property canGoBack Current WebView back-stack availability.
 * @property canGoForward Current WebView forward-stack availability.
 * @property currentUrl URL currently shown/loading in the WebView.
 * @property pageTitle Title of the currently loaded page, or `null` until known.
 * @property pendingSslError Prompt awaiting a user Continue/Cancel decision.
 */
class WebViewState {

    /** Reference to the attached WebView, or `null` when detached. */
    internal var webView: WebView? = null

    /** Whether a top-level load is in progress. */
    var isLoading: Boolean by mutableStateOf(false)
        internal set

    /** Page load progress. */
    var progress: Int by mutableStateOf(0)
        internal set

    /** Most recent error, or `null` in the normal state. */
    var lastError: WebError? by mutableStateOf(null)
        internal set

    /** Current WebView back-stack availability. */
    var canGoBack: Boolean by mutableStateOf(false)
        internal set

    /** Current WebView forward-stack availability. */
    var canGoForward: Boolean by mutableStateOf(false)
        internal set

    /** URL currently shown/loading in the WebView. */
    var currentUrl: String? by mutableStateOf(null)
        internal set

    /** Title of the currently loaded page, or `null` until known. */
    var pageTitle: String? by mutableStateOf(null)
        internal set

    /** SSL prompt awaiting the user's decision, or `null` when none is pending. */
    var pendingSslError: SslErrorPrompt? by mutableStateOf(null)
        internal set

    /** Hosts whose SSL error the user chose to continue past (per [WebViewState] instance). */
    private val acceptedSslHosts = mutableSetOf<String>()

    /** Whether the user already accepted an SSL error for [host]. */
    internal fun isHostAccepted(host: String): Boolean = host in acceptedSslHosts

    /**
     * Resolve the pending SSL prompt as "Continue": proceed past the error and
     * remember the host as accepted. Clears the pending prompt.
     */
    fun acceptSslError() {
        val prompt = pendingSslError
        if (prompt != null) {
            // Recording the host means isHostAccepted returns true for later errors on it; nothing
            // here removes it, so acceptance lasts as long as this state object.
            acceptedSslHosts.add(prompt.host)
            prompt.proceed()
        }
        // Cleared even when no prompt was pending, so a repeated or stray call only leaves the
        // prompt null.
        pendingSslError = null
    }

    /**
     * Resolve the pending SSL prompt as "Cancel": abort the load, record an
     * error with code -1 built from the prompt, and stop the loading state.
     */
    fun rejectSslError() {
        val pending = pendingSslError
        if (pending != null) {
            // The load is cancelled before the error is recorded, so lastError describes a load
            // that has already been aborted.
            pending.cancel()
        }
        val prompt = pendingSslError
        if (prompt != null) {
            // Built only when a prompt was pending, so calling with none leaves any earlier error
            // in place.
            lastError = WebError(
                -1,
                prompt.description,
                prompt.url,
            )
        }
        pendingSslError = null
        // Cleared here because this method ends the load.
        isLoading = false
    }

    /** Navigate the WebView back one history entry. No-op when detached. */
    fun goBack() {
        webView?.goBack()
    }

    /** Navigate the WebView forward one history entry. No-op when detached. */
    fun goForward() {
        webView?.goForward()
    }

    /** Reload the current page, clearing any displayed error. No-op when detached. */
    fun reload() {
        // The error is cleared before the WebView call, so it disappears even when detached and
        // nothing reloads.
        lastError = null
        webView?.reload()
    }

    /** Cancel the in-flight load. No-op when detached. */
    fun stopLoading() {
        webView?.stopLoading()
        // Set false even when detached, so the UI always leaves the loading state.
        isLoading = false
    }

    /**
     * Load [url], clearing any displayed error. No-op when detached.
     *
     * @param url URL to load.
     */
    fun loadUrl(url: String) {
        lastError = null
        webView?.loadUrl(url)
    }
}
