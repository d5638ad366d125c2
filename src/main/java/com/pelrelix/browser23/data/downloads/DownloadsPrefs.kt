/*
 * Keeps download IDs as one comma-joined string in private app preferences; each call rereads it,
 * and add and remove rewrite it whole.
 */
package com.pelrelix.browser23.data.downloads

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed store for a list of download IDs, kept as a CSV
 * string under one prefs key.
 */
class DownloadsPrefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun add(id: Long) {
        val current = idsCsv()
        // No duplicate check: "5,7" plus 9 gives "5,7,9", and adding 7 again gives "5,7,9,7".
        val next = if (current.isBlank()) id.toString() else "$current,$id"
        sp.edit().putString(KEY_IDS, next).apply()
    }

    fun remove(id: Long) {
        // Drops all entries equal to id, and blank ones: removing 7 from "5,7,9,7" leaves "5,9".
        val rest = idsCsv()
            .split(",")
            .filter { it.isNotBlank() && it.toLongOrNull() != id }
            .joinToString(",")
        sp.edit().putString(KEY_IDS, rest).apply()
    }

    fun list(): List<Long> = idsCsv()
        .split(",")
        .mapNotNull { it.trim().toLongOrNull() }

    private fun idsCsv(): String = sp.getString(KEY_IDS, "").orEmpty()

    companion object {
        private const val NAME = "downloads_prefs"
        private const val KEY_IDS = "ids"
    }
}
