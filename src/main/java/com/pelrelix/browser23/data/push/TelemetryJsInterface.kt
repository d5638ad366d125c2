package com.pelrelix.browser23.data.push

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.postJson
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Page telemetry from the script that SecureWebView injects on platform hosts: clicks and scroll
 * depth, sent to `$baseUrl/telemetry/page` only with telemetry consent and a device id.
 */
class TelemetryJsInterface(context: Context, private val baseUrl: String) {
    private val appContext = context.applicationContext
    private val executor = Executors.newSingleThreadExecutor()

    @JavascriptInterface
    fun onClick(url: String, x: Int, y: Int, viewportW: Int, viewportH: Int) = send(
        JSONObject().put("event", "click").put("url", url).put("x", x).put("y", y)
            .put("viewport_w", viewportW).put("viewport_h", viewportH),
    )

    @JavascriptInterface
    fun onScrollDepth(url: String, maxScrollY: Int, viewportW: Int, viewportH: Int) = send(
        JSONObject().put("event", "scroll_depth").put("url", url).put("max_scroll_y", maxScrollY)
            .put("viewport_w", viewportW).put("viewport_h", viewportH),
    )

    private fun send(event: JSONObject) {
        if (!TelemetryConsent.get(appContext).allowed) return
        val deviceId = DeviceIdPrefs(appContext).deviceId ?: return
        event.put("device_id", deviceId)
        executor.execute {
            runCatching { postJson("$baseUrl/telemetry/page", event.toString()).responseCode }.onFailure { Log.w("TelemetryJs", "page telemetry failed", it) }
        }
    }
}
