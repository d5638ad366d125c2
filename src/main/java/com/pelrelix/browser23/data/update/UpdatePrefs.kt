package com.pelrelix.browser23.data.update

import android.content.Context
import android.content.SharedPreferences

/** The update that UpdateChecker is downloading or has downloaded, kept across restarts. */
class UpdatePrefs(context: Context) {
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var pendingDownloadId: Long
        get() = sp.getLong("download_id", -1L)
        set(value) = sp.edit().putLong("download_id", value).apply()

    var pendingSha: String?
        get() = sp.getString("sha", null)
        set(value) = sp.edit().putString("sha", value).apply()

    var pendingVersionName: String
        get() = sp.getString("version_name", "").orEmpty()
        set(value) = sp.edit().putString("version_name", value).apply()

    var pendingVersionCode: Int
        get() = sp.getInt("version_code", 0)
        set(value) = sp.edit().putInt("version_code", value).apply()

    var pendingApkUrl: String?
        get() = sp.getString("apk_url", null)
        set(value) = sp.edit().putString("apk_url", value).apply()

    var pendingReleaseNotes: String
        get() = sp.getString("release_notes", "").orEmpty()
        set(value) = sp.edit().putString("release_notes", value).apply()

    var pendingForced: Boolean
        get() = sp.getBoolean("forced", false)
        set(value) = sp.edit().putBoolean("forced", value).apply()

    /** True once the APK on disk has been verified against its sha256. */
    var pendingApkReady: Boolean
        get() = sp.getBoolean("apk_ready", false)
        set(value) = sp.edit().putBoolean("apk_ready", value).apply()

    fun clear() {
        sp.edit().clear().apply()
    }

    companion object {
        private const val NAME = "update_prefs"
    }
}
