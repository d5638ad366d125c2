package com.pelrelix.browser23.data.push

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Registers this install's FCM token with the backend. Blocking; throws on failure. */
object FcmTokenRegistrar {
    fun register(apiBase: String, token: String, deviceId: String?) {
        val body = JSONObject().apply {
            put("token", token)
            put("platform", "android")
            if (deviceId != null) put("device_id", deviceId)
        }.toString()
        val conn = (URL("$apiBase/push/register").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        check(code in 200..299) { "token register failed: HTTP $code" }
    }
}
