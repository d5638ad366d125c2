package com.pelrelix.browser23.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.push.TelemetryJsInterface
import com.pelrelix.browser23.hasTextNode
import com.pelrelix.browser23.stubs.backend.StandinBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The AI bubble, panel and voice input on a platform with AI; page telemetry on platform hosts. */
class AiPanelTest : AppUiTest() {
    /** The AI bubble, once play23.example has committed. */
    private fun bubbleOnPlay23(): SemanticsNodeInteraction {
        commit("https://play23.example/lobby", "Play")
        awaitTrue("bubble") { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("AI 助手")).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithContentDescription("AI 助手")
    }

    /** On play23.example: the bubble opens the panel, and one question gets the assistant's answer. */
    private fun askOnPlay23() {
        bubbleOnPlay23().performClick()
        awaitText("AI assistant")
        // The URL bar also accepts text, so it is excluded to reach the panel's input.
        rule.onNode(hasSetTextAction() and !hasTestTag("url_bar")).performTextInput("Which games are new?")
        rule.onNodeWithContentDescription("Send").performClick()
        // The answer quotes both the question and the committed URL, which shows both were sent.
        awaitText("About \"Which games are new?\" on https://play23.example/lobby: here is what I found.")
    }

    @Test fun bubbleOnAnAiPlatformOpensThePanelThatChats() {
        agree()
        commit("https://news23.example/", "News")
        assertFalse("no AI on this platform", rule.hasTextNode("AI 助手"))
        askOnPlay23()
        // A chat sent from play23.example carries platform id "1".
        assertTrue(StandinBackend.requests.any { it.contains("/api/chat/send") && it.contains("\"platform_id\":\"1\"") })
    }

    @Test fun theBubbleDraggedAcrossTheScreenSnapsToTheOtherEdge() {
        agree()
        val bubble = bubbleOnPlay23()
        // half is half the window width in pixels. Ten moves of half/5 add up to 2 × half, one
        // full screen width to the left, starting from right of centre.
        val half = rule.activity.window.decorView.width / 2f
        assertTrue("starts on the right", bubble.fetchSemanticsNode().boundsInRoot.left > half)
        bubble.performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(-half / 5, 0f)) }
            up()
        }
        rule.waitForIdle()
        // After release the bubble settles entirely left of centre.
        assertTrue("ends on the left", bubble.fetchSemanticsNode().boundsInRoot.right < half)
    }

    @Test fun clearingTheChatWhileASendIsInFlightDropsTheLateAnswer() {
        agree()
        askOnPlay23()
        // A second question is sent and the chat is cleared before the answer arrives. The check
        // waits until aiSending is false, then a short wait lets a late answer land if it were
        // going to.
        vm.sendAiMessage("1", "https://play23.example/lobby", "And the old ones?")
        vm.clearAiConversation()
        awaitTrue("the send returns") { !vm.aiSending.value }
        Thread.sleep(300)
        assertEquals(emptyList<BrowserViewModel.AiMessage>(), vm.aiMessages.value)
        assertEquals("ai", vm.aiState.value)
        assertEquals(null, vm.aiError.value)
    }

    @Test fun voiceInputIsTranscribedIntoTheChat() {
        agree()
        askOnPlay23()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription("Start voice input").performClick()
        // Advancing the main looper by one second lets one second of audio be recorded before the
        // stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithContentDescription("Stop voice input").performClick()
        // one second of 16 kHz 16-bit silence; the backend refuses an empty audio part
        awaitText("You said: voice message (32000 bytes)")
        // The audio is uploaded to /api/stt as a multipart request.
        assertTrue(StandinBackend.requests.any { it.startsWith("ai-browser.example POST /api/stt <multipart") })
        // No voice_ file remains in the cache directory once the transcript is shown.
        assertTrue("the recording is deleted", app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.isEmpty())
    }

    @Test fun pageTelemetryIsInjectedOnPlatformHostsAndSentWithConsent() {
        agree()
        commit("https://play23.example/", "Play")
        // On a platform host the bridge is registered as Browser23Telemetry. The test calls it
        // directly in place of page script.
        val bridge = shadowOf(webView()).getJavascriptInterface("Browser23Telemetry") as TelemetryJsInterface
        awaitTrue("device id") { DeviceIdPrefs(app).deviceId != null }
        bridge.onClick("https://play23.example/", 10, 20, 400, 800)
        bridge.onScrollDepth("https://play23.example/", 1200, 400, 800)
        // One click and one scroll-depth event give two posts to /api/telemetry/page, and the
        // scroll event carries its maximum of 1200.
        awaitTrue("page events") { StandinBackend.requests.count { it.contains("/api/telemetry/page") } == 2 }
        assertTrue(StandinBackend.requests.any { it.contains("\"event\":\"scroll_depth\"") && it.contains("\"max_scroll_y\":1200") })
    }
}
