package com.pelrelix.browser23.data.ai

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** AI chat backend client. Every call blocks: run it off the main thread. Failures become Error. */
object AiChatApi {

    sealed interface ChatResult {
        data class Ai(
            val conversationId: String,
            val reply: String,
            val assistantMessageId: Long,
            val suggestHandover: Boolean,
        ) : ChatResult
        /** A human agent has the chat; the reply arrives later through [poll]. */
        data class HumanMode(
            val conversationId: String,
            val userMessageId: Long,
            val suggestHandover: Boolean,
        ) : ChatResult
        data object Closed : ChatResult
        data class Error(val message: String) : ChatResult
    }

    data class Message(val id: Long, val role: String, val content: String, val createdAt: Long)

    sealed interface PollResult {
        data class Ok(val state: String, val suggestHandover: Boolean, val newMessages: List<Message>) : PollResult
        data class Error(val message: String) : PollResult
    }

    sealed interface SttResult {
        data class Ok(val text: String) : SttResult
        data class Error(val message: String) : SttResult
    }

    fun send(
        baseUrl: String,
        deviceId: String,
        platformId: String,
        conversationId: String?,
        text: String,
        currentUrl: String?,
    ): ChatResult = try {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("platform_id", platformId)
            .put("message", text)
        if (conversationId != null) body.put("conversation_id", conversationId)
        if (currentUrl != null) body.put("current_url", currentUrl)
        val o = request("$baseUrl/chat/send", "POST", body.toString())
        val cid = o.optString("conversation_id")
        when (o.getString("status")) {
            "ai" -> ChatResult.Ai(cid, o.getString("reply"), o.getLong("assistant_message_id"), o.optBoolean("suggest_handover"))
            "human" -> ChatResult.HumanMode(cid, o.getLong("user_message_id"), o.optBoolean("suggest_handover"))
            "closed" -> ChatResult.Closed
            else -> ChatResult.Error(o.optString("error", "unexpected reply"))
        }
    } catch (e: Exception) {
        ChatResult.Error(e.message ?: e.javaClass.simpleName)
    }

    fun poll(baseUrl: String, conversationId: String, afterId: Long): PollResult = try {
        val o = request(
            "$baseUrl/chat/poll?conversation_id=${URLEncoder.encode(conversationId, "UTF-8")}&after_id=$afterId",
            "GET", null,
        )
        val arr = o.getJSONArray("messages")
        PollResult.Ok(
            state = o.getString("state"),
            suggestHandover = o.optBoolean("suggest_handover"),
            newMessages = (0 until arr.length()).map { i ->
                val m = arr.getJSONObject(i)
                Message(m.getLong("id"), m.getString("role"), m.getString("content"), m.getLong("created_at"))
            },
        )
    } catch (e: Exception) {
        PollResult.Error(e.message ?: e.javaClass.simpleName)
    }

    /** Closes the conversation on the backend; failures are ignored (the UI is already cleared). */
    fun clear(baseUrl: String, conversationId: String) {
        runCatching { request("$baseUrl/chat/clear", "POST", JSONObject().put("conversation_id", conversationId).toString()) }
    }

    /** Uploads recorded speech (multipart) for transcription into the device's conversation. */
    fun sttPush(baseUrl: String, deviceId: String, platform: String, audioFile: File): SttResult = try {
        val boundary = "----b23" + System.nanoTime()
        val conn = open("$baseUrl/stt", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        conn.outputStream.use { out ->
            fun field(name: String, value: String) = out.write(
                "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray(),
            )
            field("device_id", deviceId)
            field("platform", platform)
            out.write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"${audioFile.name}\"\r\n" +
                    "Content-Type: audio/mp4\r\n\r\n").toByteArray(),
            )
            audioFile.inputStream().use { it.copyTo(out) }
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        val o = read(conn)
        SttResult.Ok(o.getString("text"))
    } catch (e: Exception) {
        SttResult.Error(e.message ?: e.javaClass.simpleName)
    }

    private fun open(url: String, method: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 20_000
        requestMethod = method
    }

    private fun request(url: String, method: String, json: String?): JSONObject {
        val conn = open(url, method)
        if (json != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        }
        return read(conn)
    }

    private fun read(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        if (code !in 200..299) {
            val err = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            val msg = runCatching { JSONObject(err ?: "").optString("error") }.getOrNull()
            throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}
