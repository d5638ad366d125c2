package com.pelrelix.browser23.data.push

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Push inbox client. Blocking: call it off the main thread. */
object PushApi {
    private const val TAG = "PushApi"

    /**
     * Notifications newer than [afterId] from `$baseUrl/notifications`. An empty list means nothing
     * is newer; null means the request failed (network, HTTP status or body).
     */
    fun poll(baseUrl: String, afterId: Long): List<PushNotification>? = runCatching {
        val conn = (URL("$baseUrl/notifications?after_id=$afterId").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            requestMethod = "GET"
        }
        if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
        val arr = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            .getJSONArray("notifications")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PushNotification(
                id = o.getLong("id"),
                title = o.getString("title"),
                body = o.getString("body"),
                link = o.getString("link_url"),
            )
        }
    }.onFailure { Log.w(TAG, "poll failed after=$afterId", it) }.getOrNull()
}
