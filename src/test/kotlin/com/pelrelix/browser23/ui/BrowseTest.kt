package com.pelrelix.browser23.ui

import android.net.http.SslError
import android.webkit.SslErrorHandler
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.stubs.backend.StandinBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Typing in the URL bar, suggestions, the new-tab page's tiles, page errors. */
class BrowseTest : AppUiTest() {
    private fun type(text: String) {
        rule.onNodeWithTag("url_bar").performClick()
        rule.onNodeWithTag("url_bar").performTextReplacement(text)
    }

    @Test fun addressAndSearchLoadInTheActiveTabAndVisitsAreRecorded() {
        agree()
        type("example.org/a")
        rule.onNodeWithTag("url_bar").performImeAction()
        assertEquals("https://example.org/a", shadowOf(webView()).lastLoadedUrl)

        commit("https://example.org/a", "Example")
        commit("https://example.org/b", "Example B")
        // Two commits give two history rows for example.org. The visit report carries the earlier
        // page's host as its referrer.
        awaitTrue("history") { runBlocking { vm.historyDao.search("%example.org%").size } == 2 }
        awaitTrue("tab state") { vm.activeTab.value?.url == "https://example.org/b" }
        awaitTrue("visit telemetry") { StandinBackend.requests.any { it.contains("/api/telemetry/visit") && it.contains("\"referrer\":\"example.org\"") } }

        type("kotlin flow")
        rule.onNodeWithTag("url_bar").performImeAction()
        // Text containing a space is searched, with the space encoded as + in the query.
        assertEquals("https://www.google.com/search?q=kotlin+flow", shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun suggestionsOfferTheSearchTheBackendPhrasesAndHistory() {
        agree()
        type("news23.example")
        rule.onNodeWithTag("url_bar").performImeAction()
        commit("https://news23.example/", "News 23")
        // After one visit to news23.example, typing "news" shows the search row, a backend phrase
        // and the history URL. A clicked phrase is searched like typed text.
        type("news")
        awaitText("Search for \"news\"")
        awaitText("news weather")
        awaitText("https://news23.example/")
        click("news weather")
        assertEquals("https://www.google.com/search?q=news+weather", shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun aPlatformTileOpensThePlatform() {
        agree()
        awaitText("News23")
        click("News23")
        assertEquals("https://news23.example/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun onlyADragThatStartsAtTheEdgeGoesBack() {
        agree()
        commit("https://example.org/a")
        // Marks the WebView as able to go back, so a back gesture has somewhere to go.
        shadowOf(webView()).setCanGoBack(true)
        commit("https://example.org/b")
        fun drag(fromMiddle: Boolean) = rule.onRoot().performTouchInput {
            // From the middle, the finger first moves to x = 5 and then right by half the width.
            // From the edge, it starts at x = 5. Only the drag that starts at the edge calls
            // goBack, once.
            down(Offset(if (fromMiddle) centerX else 5f, centerY))
            moveTo(Offset(5f, centerY))
            repeat(4) { moveBy(Offset(width / 8f, 0f)) }
            up()
        }
        drag(fromMiddle = true)
        rule.waitForIdle()
        assertEquals("a drag from mid-screen that passes the edge", 0, shadowOf(webView()).goBackInvocations)
        drag(fromMiddle = false)
        rule.waitForIdle()
        assertEquals(1, shadowOf(webView()).goBackInvocations)
    }

    @Test fun sslErrorsAskAndLoadErrorsOfferReload() {
        agree()
        commit("https://bad.example/", "")
        val wv = webView()
        val client = shadowOf(wv).webViewClient
        fun sslError(): SslErrorHandler {
            val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
            // Feeds an expired-certificate error straight to the WebView's client.
            client.onReceivedSslError(wv, handler, SslError(SslError.SSL_EXPIRED, null as android.net.http.SslCertificate?, "https://bad.example/"))
            rule.waitForIdle()
            return handler
        }
        val first = sslError()
        awaitText("Connection not secure")
        // Cancel rejects the certificate, and the page then shows the load error, whose Reload
        // button reloads once.
        click("Cancel")
        assertTrue(shadowOf(first).wasCancelCalled())
        awaitText("This page could not be loaded")
        click("Reload")
        assertEquals(1, shadowOf(wv).reloadInvocations)

        val second = sslError()
        // Continue proceeds with the load. The third error on the same host proceeds without
        // asking.
        click("Continue")
        assertTrue(shadowOf(second).wasProceedCalled())
        val third = sslError()
        assertTrue("the host is remembered", shadowOf(third).wasProceedCalled())
    }
}
