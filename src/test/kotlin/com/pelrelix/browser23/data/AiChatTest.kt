package com.pelrelix.browser23.data

import android.os.Looper
import com.pelrelix.browser23.App
import com.pelrelix.browser23.awaitMain
import com.pelrelix.browser23.data.push.AiPushBus
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.backend.StandinBackend
import com.pelrelix.browser23.ui.BrowserViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AI assistant's conversation through BrowserViewModel and the chat backend. */
@RunWith(HostRunner::class)
class AiChatTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val vm by lazy { BrowserViewModel(app) }

    /** Chats carry the enrolled device id. */
    @Before fun enrolled() = kotlinx.coroutines.runBlocking { app.enrollGate.await() }

    private fun await(what: String, condition: () -> Boolean) =
        runCatching { awaitMain(what, condition = condition) }.getOrElse { throw IllegalStateException("$it; messages=${vm.aiMessages.value}") }

    @Test fun aiRepliesThenAHumanTakesOverAndClosesTheChat() {
        vm.sendAiMessage("1", "https://play23.example/", "How do I deposit?")
        await("reply") { vm.aiMessages.value.any { it.role == "assistant" } }
        assertTrue(vm.aiMessages.value.last().content.contains("How do I deposit?"))
        assertEquals("ai", vm.aiState.value)
        assertFalse(vm.aiSending.value)

        vm.sendAiMessage("1", null, "I want a human agent")
        await("human mode") { vm.aiState.value == "human" }
        val conversation = StandinBackend.conversationIds().single()
        StandinBackend.humanReply(conversation, "Hi, this is Ann.")
        AiPushBus.emitHumanReply(conversation)
        await("agent reply") { vm.aiMessages.value.any { it.content == "Hi, this is Ann." } }
        assertEquals("each message once", 1, vm.aiMessages.value.count { it.content == "Hi, this is Ann." })

        StandinBackend.closeConversation(conversation)
        vm.pokeAiPoll()
        await("closed") { vm.aiState.value == "closed" }
        vm.sendAiMessage("1", null, "hello?")
        await("closed error") { vm.aiError.value != null }

        vm.clearAiConversation()
        assertTrue(vm.aiMessages.value.isEmpty())
        assertEquals("ai", vm.aiState.value)
        assertNull(vm.aiError.value)
    }

    @Test fun voiceInputIsTranscribedIntoTheConversationAndTheFileDeleted() {
        vm.sendAiMessage("1", null, "Hello")
        await("reply") { vm.aiMessages.value.any { it.role == "assistant" } }
        val audio = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(1234)) }
        var result: String? = "pending"
        vm.transcribeAudio(audio) { result = it }
        await("transcript") { vm.aiMessages.value.any { it.content.contains("voice message (1234 bytes)") } }
        assertNull(result)
        assertFalse(audio.exists())

        val empty = File(app.cacheDir, "empty.m4a").apply { writeBytes(ByteArray(0)) }
        vm.transcribeAudio(empty) { result = it }
        await("upload error") { !vm.aiSttBusy.value && result != null }
        assertNotNull(vm.aiError.value)
    }
}
