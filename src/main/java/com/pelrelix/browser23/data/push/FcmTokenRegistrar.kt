package com.pelrelix.browser23.data.push

import com.pelrelix.browser23.data.postJson
import org.json.JSONObject

/** Registers this install's FCM token with the backend. Blocking; throws on failure. */
object FcmTokenRegistrar {
    fun register(apiBase: String, token: String, deviceId: String?) {
        val body = JSONObject().apply {
            put("token", token)
            put("platform", "android")
            if (deviceId != null) put("device_id", deviceId)
        }.toString()
        val code = postJson("$apiBase/push/register", body).responseCode
        check(code in 200..299) { "token register failed: HTTP $code" }
    }
}
