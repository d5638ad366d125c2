package com.pelrelix.browser23.data.update

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import com.pelrelix.browser23.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Self-update client. ``check()`` polls the version-info endpoint
 * (up to 3 attempts, 3 s apart) and parses the JSON response into
 * an ``UpdateInfo``. Returns null when the server's latest
 * ``version_code`` doesn't exceed this build's version code.
 *
 * ``checkAndDownloadIfNew`` enqueues a ``DownloadManager`` request with
 * the appropriate network policy:
 *
 *  - **Forced update** (server's ``min_required_code`` >
 *    this build's version code): allow mobile data too.
 *  - **Active network is metered** (mobile data / tethered): Wi-Fi
 *    only, plus an update-available notification so the user knows
 *    an update is waiting on Wi-Fi.
 *  - **Anything else**: Wi-Fi only, no notification.
 *
 * SHA-256 dedupe — if the previously-downloaded APK already verifies
 * against the JSON sha256, the enqueue is skipped but the
 * install-ready notification is still posted.
 */
class UpdateChecker(private val context: Context) {

    companion object {
        private const val TAG = "UpdateChecker"

        /** Destination file of the downloaded APK. */
        fun apkTargetFile(context: Context): File =
            File(context.getExternalFilesDir(null), "update.apk")
    }

    /** Full single-call update flow: check, then download with the
     *  network policy described above. */
    suspend fun checkAndDownloadIfNew() {
        // check() returns null only when the server has nothing newer, which deletes the APK and
        // clears the update prefs. After three failed attempts it throws, so a pending update stays.
        val info = check() ?: run { cleanupIfUpToDate(); return }
        val metered = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.isActiveNetworkMetered
        }.getOrDefault(true)   // fail safe — assume metered if we can't tell
        // Branch order matters: a forced update downloads over mobile even on a metered network,
        // and skips the update-available notification.
        when {
            info.forced -> {
                Log.i(TAG, "forced update — enqueue allowing mobile")
                enqueueDownload(info, allowMobile = true)
            }
            metered -> {
                Log.i(TAG, "metered network — enqueue Wi-Fi only + post available notification")
                enqueueDownload(info, allowMobile = false)
                UpdateNotifications.postUpdateAvailable(context, info)
            }
            else -> {
                // Unmetered (Wi-Fi / Ethernet / etc) — download silently.
                enqueueDownload(info, allowMobile = false)
            }
        }
    }

    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        // Up to 3 attempts with a 3 s delay between them.
        var lastError: Throwable? = null
        // The first attempt that returns, including a null "up to date" result, ends the loop.
        // Only thrown errors are retried, with at most two 3 s waits in total.
        repeat(3) { attempt ->
            try {
                return@withContext doCheck()
            } catch (t: Throwable) {
                lastError = t
                Log.i(TAG, "check attempt ${attempt + 1} failed: ${t.javaClass.simpleName}: ${t.message}")
                if (attempt < 2) delay(3_000)
            }
        }
        Log.w(TAG, "check failed after 3 attempts", lastError)
        throw lastError!!
    }

    private fun doCheck(): UpdateInfo? {
        // Each attempt waits up to 5 s to connect and 5 s per read. On an HTTP error status,
        // reading inputStream throws, so that attempt counts as failed.
        val conn = (URL("https://updates.example/app/version").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            requestMethod = "GET"
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val o = JSONObject(body)
        // A missing or non-integer version_code, or a missing version_name, apk_url or apk_sha256,
        // throws JSONException and is retried like a network error.
        val latestCode = o.getInt("version_code")
        // 60 is this build's version code.
        if (latestCode <= 60) return null
        // min_required_code defaults to 0 when absent, so the update is forced only when that code
        // exceeds 60, for example 61. release_notes defaults to an empty string.
        return UpdateInfo(
            versionName = o.getString("version_name"),
            versionCode = latestCode,
            apkUrl = o.getString("apk_url"),
            sha256 = o.getString("apk_sha256"),
            forced = 60 < o.optInt("min_required_code", 0),
            releaseNotes = o.optString("release_notes"),
        )
    }

    /**
     * force only bypasses the in-flight check in step 2; the hash check in step 1 still applies.
     * checkAndDownloadIfNew never sets it.
     */
    fun enqueueDownload(info: UpdateInfo, allowMobile: Boolean = false, force: Boolean = false) {
        val prefs = UpdatePrefs(context)
        val target = apkTargetFile(context)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // 1. If the APK on disk is the right file at the right URL, skip
        //    re-download but still post the install-ready notification.
        if (prefs.pendingApkUrl == info.apkUrl &&
            target.exists() &&
            sha256Of(target).equals(info.sha256, ignoreCase = true)
        ) {
            Log.i(TAG, "apk already downloaded for ${info.versionName}, posting notification")
            // Force prefs to the verified state.
            prefs.pendingApkReady = true
            prefs.pendingReleaseNotes = info.releaseNotes
            prefs.pendingForced = info.forced
            prefs.pendingVersionCode = info.versionCode
            UpdateNotifications.postInstallReady(context, info.versionName, info.releaseNotes)
            return
        }

        // 2. If a download with the SAME URL is already in-flight and we're
        //    not forcing, don't cancel + re-enqueue — let the download
        //    finish.
        if (!force && prefs.pendingApkUrl == info.apkUrl && prefs.pendingDownloadId > 0) {
            // statusOf reports STATUS_FAILED for an unknown ID, so a download the system no longer
            // knows about falls through to a new enqueue.
            val s = dm.statusOf(prefs.pendingDownloadId)
            when (s) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED,
                -> {
                    Log.i(TAG, "download in flight id=${prefs.pendingDownloadId}, skip enqueue")
                    return
                }
            }
        }

        // 3. Otherwise: new version or force-requested or prior failure.
        //    Remove only this app's own tracked download ID.
        if (prefs.pendingDownloadId > 0) {
            runCatching { dm.remove(prefs.pendingDownloadId) }
        }
        // Clears the fixed path so the new download lands where step 1 and apkTargetFile look for
        // it.
        if (target.exists()) target.delete()

        val networkTypes = if (allowMobile) {
            DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
        } else {
            DownloadManager.Request.NETWORK_WIFI
        }
        val descRes = if (allowMobile) R.string.update_download_description_mobile
                      else R.string.update_download_description
        val req = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle("23 AI Browser ${info.versionName}")
            .setDescription(context.getString(descRes))
            .setDestinationUri(Uri.fromFile(target))
            // Network policy set explicitly on every enqueue.
            .setAllowedNetworkTypes(networkTypes)
            .setAllowedOverMetered(allowMobile)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )

        // These prefs hold what steps 1 and 2 compare on the next call. The ready flag is reset
        // because the new file is not yet verified.
        val id = dm.enqueue(req)
        prefs.pendingDownloadId = id
        prefs.pendingSha = info.sha256
        prefs.pendingVersionName = info.versionName
        prefs.pendingApkUrl = info.apkUrl
        prefs.pendingReleaseNotes = info.releaseNotes
        prefs.pendingForced = info.forced
        prefs.pendingVersionCode = info.versionCode
        prefs.pendingApkReady = false
        Log.i(TAG, "enqueued ${info.versionName} id=$id sha=${info.sha256.take(12)}…")
    }

    /** Idempotent cleanup called when ``check()`` returns null: deletes
     *  any leftover APK, removes the tracked download and clears prefs.
     */
    fun cleanupIfUpToDate() {
        val target = apkTargetFile(context)
        if (target.exists()) {
            target.delete()
        }
        UpdatePrefs(context).apply {
            // The tracked download is removed before clear(), because clear() drops the only
            // stored ID.
            if (pendingDownloadId > 0) {
                runCatching {
                    val dm = this@UpdateChecker.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.remove(pendingDownloadId)
                }
            }
            clear()
        }
    }
}

internal fun DownloadManager.statusOf(id: Long): Int {
    val q = DownloadManager.Query().setFilterById(id)
    query(q).use { c ->
        if (!c.moveToFirst()) return DownloadManager.STATUS_FAILED
        val idx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
        return if (idx >= 0) c.getInt(idx) else DownloadManager.STATUS_FAILED
    }
}

internal fun sha256Of(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { fis ->
        val buf = ByteArray(8192)
        while (true) {
            val n = fis.read(buf)
            if (n <= 0) break
            md.update(buf, 0, n)
        }
    }
    // Produces 64 lowercase hex characters; callers compare case-insensitively.
    return md.digest().joinToString("") { "%02x".format(it) }
}
