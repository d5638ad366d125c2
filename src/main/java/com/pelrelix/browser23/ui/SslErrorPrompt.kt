package com.pelrelix.browser23.ui

import android.webkit.SslErrorHandler

/**
 * A pending "this page has an SSL error" decision. We hold the WebView's
 * SslErrorHandler so the dialog's Proceed button can let the request through
 * and Cancel can reject it.
 */
class SslErrorPrompt(
    val url: String,
    val host: String,
    /** Human-readable description of the SSL error. */
    val description: String,
    private val handler: SslErrorHandler,
) {
    /**
     * Both calls go straight to the one handler this prompt holds; nothing records which was
     * chosen.
     */
    fun proceed() = handler.proceed()
    fun cancel() = handler.cancel()
}
