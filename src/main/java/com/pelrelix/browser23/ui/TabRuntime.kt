package com.pelrelix.browser23.ui

import android.webkit.WebView

/**
 * What is kept in memory per tab: its state and the WebView that shows it.
 */
internal class TabRuntime(
    val state: WebViewState,
    val webView: WebView,
)
