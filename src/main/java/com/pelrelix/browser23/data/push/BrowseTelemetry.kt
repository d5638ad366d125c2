package com.pelrelix.browser23.data.push

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * One-shot POST of a page visit. Performs blocking network I/O, so
 * callers must invoke this off the UI thread.
 */
object BrowseTelemetry {

    private const val TAG = "BrowseTelemetry"

    /**
     * @param baseUrl  API base; "/telemetry/visit" is appended
     * @param deviceId anonymous install id
     * @param url      URL loaded
     * @param title    page title, sent only if not blank
     * @param referrerHost optional referrer, sent only if not blank
     */
    fun report(
        baseUrl: String,
        deviceId: String,
        url: String,
        title: String?,
        referrerHost: String? = null,
    ) {
        // A blank base would give the relative "/telemetry/visit", which URL() cannot parse, so
        // the call returns before any network work.
        if (baseUrl.isBlank()) {
            Log.w(TAG, "report skipped: baseUrl blank — check BuildConfig.PROMO_BASE_URL")
            return
        }
        val endpoint = "$baseUrl/telemetry/visit"
        // Every JSON, I/O or HTTP failure is caught and logged here; report never throws to its
        // caller.
        runCatching {
            val body = JSONObject().apply {
                put("device_id", deviceId)
                put("url", url)
                if (!title.isNullOrBlank()) put("title", title)
                if (!referrerHost.isNullOrBlank()) put("referrer", referrerHost)
            }.toString()
            val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request and blocks for up to the read timeout.
            val code = conn.responseCode
            if (code !in 200..299) {
                // errorStream can be null or fail to read; either case logs an empty body so the
                // status is still reported.
                val errBody = runCatching {
                    conn.errorStream?.bufferedReader()?.use { r -> r.readText() }
                }.getOrNull() ?: ""
                Log.w(TAG, "POST failed HTTP $code endpoint=$endpoint body=$errBody")
            } else {
                // Only the first 8 characters of the device id go to the log.
                Log.i(TAG, "POST ok HTTP $code endpoint=$endpoint device=${deviceId.take(8)}…")
            }
        }.onFailure { Log.w(TAG, "POST exception endpoint=$endpoint", it) }
    }
}
