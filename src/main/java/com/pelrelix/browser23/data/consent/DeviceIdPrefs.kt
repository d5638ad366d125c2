/*
 * Keeps one optional device ID string in a private preferences file tied to the application
 * context, read and written through the deviceId property.
 */
package com.pelrelix.browser23.data.consent

import android.content.Context
import android.content.SharedPreferences

/**
 * Simple SharedPreferences-based storage for persistent device ID.
 */
class DeviceIdPrefs(context: Context) {
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Null until a value has been stored.
     */
    var deviceId: String?
        get() = sp.getString(KEY, null)
        set(value) = sp.edit().putString(KEY, value).apply()

    companion object {
        private const val NAME = "device_id_prefs"
        private const val KEY = "device_id"
    }
}
