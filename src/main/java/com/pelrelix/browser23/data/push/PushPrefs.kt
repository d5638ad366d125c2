package com.pelrelix.browser23.data.push

import android.content.Context
import android.content.SharedPreferences

/** The push cursor: the highest notification id already delivered. */
class PushPrefs(context: Context) {
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var lastSeenId: Long
        get() = sp.getLong(KEY_LAST_SEEN, 0L)
        set(value) = sp.edit().putLong(KEY_LAST_SEEN, value).apply()

    companion object {
        private const val NAME = "push_prefs"
        private const val KEY_LAST_SEEN = "last_seen_id"
    }
}
