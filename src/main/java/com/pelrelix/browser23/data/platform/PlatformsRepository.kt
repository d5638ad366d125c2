/*
 * Builds Platform entries from JSON whose top-level object holds a "platforms" array, read from
 * the bundled asset or by HTTP GET on baseUrl; both fetches run on the IO dispatcher and turn any
 * thrown error, including malformed JSON, into an empty list.
 */
package com.pelrelix.browser23.data.platform

import android.content.res.AssetManager

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Loads the platform entries either from the backend (`$baseUrl/platforms`) or from
 * the bundled `assets/platforms.json`. Any failure yields an empty list.
 */
class PlatformsRepository(
    private val baseUrl: String,
    private val assets: AssetManager,
) {
    suspend fun fetchLocal(): List<Platform> = withContext(Dispatchers.IO) {
        runCatching { assets.open(LOCAL_FALLBACK).bufferedReader().use { parse(it.readText()) } }
            .getOrDefault(emptyList())
    }

    suspend fun fetchRemote(): List<Platform> = withContext(Dispatchers.IO) {
        // Blank baseUrl means no backend, so no request is made.
        if (baseUrl.isBlank()) return@withContext emptyList()
        runCatching {
            val conn = (URL("$baseUrl/platforms").openConnection() as HttpURLConnection).apply {
                // Both timeouts are 5000 ms; hitting one throws and yields an empty list.
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
            }
            conn.inputStream.bufferedReader().use { parse(it.readText()) }
        }.getOrDefault(emptyList())
    }

    private fun parse(json: String): List<Platform> {
        // A missing or non-array "platforms" field gives an empty list rather than an error.
        val arr = JSONObject(json).optJSONArray("platforms") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries lacking a non-blank id, name or url are skipped; the rest keep their
                // array order.
                val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                val name = o.optString("name").takeIf { it.isNotBlank() } ?: continue
                val url = o.optString("url").takeIf { it.isNotBlank() } ?: continue
                add(
                    Platform(
                        id = id,
                        name = name,
                        url = url,
                        iconUrl = o.optString("icon_url").takeIf { it.isNotBlank() },
                        hasAi = o.optBoolean("has_ai", false),
                    ),
                )
            }
        }
    }

    companion object {
        private const val LOCAL_FALLBACK = "platforms.json"
    }
}
