package com.pelrelix.browser23.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.push.TelemetryJsInterface
import com.pelrelix.browser23.hasTextNode
import com.pelrelix.browser23.stubs.backend.StandinBackend
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J16 bubble and panel on a platform with AI; J18 page telemetry on platform hosts. */
class AiPanelTest : AppUiTest() {
    @Test fun bubbleOnAnAiPlatformOpensThePanelThatChats() {
        agree()
        commit("https://news23.example/", "News")
        assertFalse("no AI on this platform", rule.hasTextNode("AI 助手"))
        commit("https://play23.example/lobby", "Play")
        awaitTrue("bubble") { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("AI 助手")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("AI 助手").performClick()
        awaitText("AI assistant")
        rule.onNode(hasSetTextAction() and !hasTestTag("url_bar")).performTextInput("Which games are new?")
        rule.onNodeWithContentDescription("Send").performClick()
        awaitText("About \"Which games are new?\" on https://play23.example/lobby: here is what I found.")
        assertTrue(StandinBackend.requests.any { it.contains("/api/chat/send") && it.contains("\"platform_id\":\"1\"") })
    }

    @Test fun pageTelemetryIsInjectedOnPlatformHostsAndSentWithConsent() {
        agree()
        commit("https://play23.example/", "Play")
        val bridge = shadowOf(webView()).getJavascriptInterface("Browser23Telemetry") as TelemetryJsInterface
        awaitTrue("device id") { DeviceIdPrefs(app).deviceId != null }
        bridge.onClick("https://play23.example/", 10, 20, 400, 800)
        bridge.onScrollDepth("https://play23.example/", 1200, 400, 800)
        awaitTrue("page events") { StandinBackend.requests.count { it.contains("/api/telemetry/page") } == 2 }
        assertTrue(StandinBackend.requests.any { it.contains("\"event\":\"scroll_depth\"") && it.contains("\"max_scroll_y\":1200") })
    }
}
