package com.pelrelix.browser23.data.push

import android.util.Log
import com.pelrelix.browser23.data.postJson
import org.json.JSONObject

/** Registers this install's FCM token with the backend. Blocking; a failure is logged, never thrown. */
object FcmTokenRegistrar {
    private const val TAG = "FcmTokenRegistrar"

    fun register(apiBase: String, token: String, deviceId: String?) {
        val body = JSONObject().apply {
            put("token", token)
            put("platform", "android")
            if (deviceId != null) put("device_id", deviceId)
        }.toString()
        runCatching { postJson("$apiBase/push/register", body).responseCode }
            .onSuccess { code -> if (code !in 200..299) Log.w(TAG, "token register failed: HTTP $code") }
            .onFailure { Log.w(TAG, "token register failed", it) }
    }
}
