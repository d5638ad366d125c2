package com.pelrelix.browser23.data

import java.net.HttpURLConnection
import java.net.URL

/** POSTs [json] to [url] and returns the connection, its request sent; blocking. */
internal fun postJson(url: String, json: String, timeoutMs: Int = 5_000): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs
        readTimeout = timeoutMs
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
    }
