/*
 * Loads promo cards from a bundled asset or from the backend's /promos endpoint, and posts promo
 * events to /telemetry, all on the IO dispatcher. Both fetch paths pass raw text through
 * parsePromos. Any exception is caught and becomes an empty list, or nothing for telemetry. A
 * blank baseUrl turns off both network calls.
 */
package com.pelrelix.browser23.data.promo

import android.content.res.AssetManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the promo feed for the home screen, either from the bundled JSON asset or from the
 * backend at [baseUrl], and reports promo events to it.
 */
class PromoRepository(
    private val baseUrl: String,
    private val assets: AssetManager,
) {
    suspend fun fetchLocal(): List<Promo> = withContext(Dispatchers.IO) {
        runCatching {
            // A missing asset or malformed JSON is caught by runCatching and yields an empty list.
            assets.open(LOCAL_FALLBACK).bufferedReader().use { reader ->
                parsePromos(reader.readText())
            }
        }.getOrElse { emptyList() }
    }

    suspend fun fetchRemote(): List<Promo> {
        // Returns before switching dispatchers, so no URL is built from a blank base.
        if (baseUrl.isBlank()) return emptyList()
        return withContext(Dispatchers.IO) {
            runCatching {
                val url = URL("$baseUrl/promos")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    requestMethod = "GET"
                }
                // An HTTP status of 400 or above makes inputStream throw, which also ends in the
                // empty list.
                conn.inputStream.bufferedReader().use { parsePromos(it.readText()) }
            }.getOrElse { emptyList() }
        }
    }

    /**
     * Fire-and-forget impression/click/dismiss telemetry. Does nothing when no backend is
     * configured; failures are swallowed.
     */
    suspend fun report(promoId: String, event: Event) {
        if (baseUrl.isBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                val url = URL("$baseUrl/telemetry")
                val payload = JSONObject().apply {
                    put("promo_id", promoId)
                    put("event", event.wire)
                    // Seconds since the epoch, e.g. 1234567 ms becomes 1234.
                    put("ts", System.currentTimeMillis() / 1000)
                }.toString()
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                OutputStreamWriter(conn.outputStream).use { it.write(payload) }
                // Reading responseCode makes the request complete; the value itself is discarded.
                conn.responseCode
            }
        }
    }

    // Entries without an id or link are skipped; a blank image becomes null.
    private fun parsePromos(json: String): List<Promo> {
        val root = JSONObject(json)
        // A document without a "promos" array yields an empty list, while invalid JSON throws here
        // and is caught by the caller.
        val arr: JSONArray = root.optJSONArray("promos") ?: return emptyList()
        val out = ArrayList<Promo>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // optString gives "" for a missing key, and the continue in the inlined lambda skips
            // to the next entry.
            val id = obj.optString("id").ifBlank { continue }
            val title = obj.optString("title")
            val body = obj.optString("body")
            val linkUrl = obj.optString("link_url").ifBlank { continue }
            val imageUrl = obj.optString("image_url").takeIf { it.isNotBlank() }
            out.add(Promo(id, title, body, linkUrl, imageUrl))
        }
        return out
    }

    companion object {
        private const val LOCAL_FALLBACK = "promos.json"
    }

    /**
     * wire is the string sent as the telemetry "event" field.
     */
    enum class Event(val wire: String) {
        IMPRESSION("impression"),
        CLICK("click"),
        DISMISS("dismiss"),
    }
}
