/*
 * Shows the active tab's WebView with pull-to-refresh, where the refresh callback raises the
 * shared refreshing flag and reloads the active tab.
 */
package com.pelrelix.browser23.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun RefreshableWebView(
    runtime: TabRuntime?,
    activeState: WebViewState?,
    isRefreshing: MutableState<Boolean>,
) {
    // A missing runtime hands the host a null WebView.
    val webView: WebView? = runtime?.webView
    WebViewHost(
        webView = webView,
        isRefreshing = isRefreshing.value,
        onRefresh =
            remember(activeState) {
                {
                    // Set before the reload so the host sees refreshing as true on the next
                    // composition.
                    isRefreshing.value = true
                    activeState?.reload()
                }
            },
        modifier = Modifier.fillMaxSize(),
    )
}
