package com.pelrelix.browser23.data

import android.app.DownloadManager
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.pelrelix.browser23.App
import com.pelrelix.browser23.awaitStartupUpdateCheck
import com.pelrelix.browser23.data.update.UpdateChecker
import com.pelrelix.browser23.data.update.UpdateNotifications
import com.pelrelix.browser23.data.update.UpdatePrefs
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.backend.StandinBackend
import com.pelrelix.browser23.work.UpdateCheckWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The self-update policy of UpdateChecker against the release the backend publishes. */
@RunWith(HostRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = UpdatePrefs(app)
    private val dm get() = app.getSystemService(DownloadManager::class.java)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val apk = "apk bytes".toByteArray()

    /** App.onCreate's own check runs first, against the installed version. */
    @Before fun startupCheckDone() = awaitStartupUpdateCheck()

    private fun check() = runBlocking { UpdateChecker(app).checkAndDownloadIfNew() }
    /**
     * Looks up the DownloadManager request stored under the pending download id in UpdatePrefs.
     */
    private fun request() = shadowOf(shadowOf(dm).getRequest(prefs.pendingDownloadId))

    private fun onWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
    }

    @Test fun forcedUpdateDownloadsOverMobileWithoutNotice() {
        // minRequiredCode equals the release code, 61, which makes the update forced. It downloads
        // over Wi-Fi or mobile, including metered networks, is flagged pendingForced, and posts no
        // "available" notice.
        StandinBackend.setRelease(61, "0.2", minRequiredCode = 61, notes = "Fixes", apk = apk)
        check()
        assertTrue(request().allowedOverMetered)
        assertEquals(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE, request().allowedNetworkTypes)
        assertTrue(prefs.pendingForced)
        assertNull(shadowOf(nm).getNotification(UpdateNotifications.ID_AVAILABLE))
    }

    @Test fun meteredNetworkWaitsForWifiAndTellsTheUser() {
        // An optional release (minRequiredCode 0) on a metered network is queued for Wi-Fi only,
        // and the user is told it is available.
        StandinBackend.setRelease(62, "0.3", minRequiredCode = 0, notes = "", apk = apk)
        check()
        assertFalse(request().allowedOverMetered)
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request().allowedNetworkTypes)
        assertNotNull(shadowOf(nm).getNotification(UpdateNotifications.ID_AVAILABLE))
    }

    @Test fun wifiDownloadsSilentlyAndAVerifiedApkIsNotFetchedAgain() {
        onWifi()
        StandinBackend.setRelease(62, "0.3", minRequiredCode = 0, notes = "New tabs", apk = apk)
        check()
        // On Wi-Fi the download is queued without any notification, and the APK is not ready until
        // its file exists.
        assertEquals(0, shadowOf(nm).size())
        assertEquals(1, shadowOf(dm).requestCount)
        assertFalse(prefs.pendingApkReady)

        // the download finished: the file on disk matches the published sha256
        UpdateChecker.apkTargetFile(app).writeBytes(apk)
        // With the file written, the next check marks it ready and posts the ready notification
        // instead of queueing another request.
        check()
        assertEquals("no second download", 1, shadowOf(dm).requestCount)
        assertTrue(prefs.pendingApkReady)
        assertNotNull(shadowOf(nm).getNotification(UpdateNotifications.ID_READY))
    }

    @Test fun upToDateRemovesTheLeftovers() {
        onWifi()
        StandinBackend.setRelease(62, "0.3", minRequiredCode = 0, notes = "", apk = apk)
        check()
        UpdateChecker.apkTargetFile(app).writeBytes(apk)
        // A release at code 60 counts as up to date. The APK file is deleted, and the pending id
        // and version name go back to -1 and an empty string.
        StandinBackend.setRelease(60, "0.1", minRequiredCode = 0, notes = "", apk = apk)
        check()
        assertFalse(UpdateChecker.apkTargetFile(app).exists())
        assertEquals(-1L, prefs.pendingDownloadId)
        assertEquals("", prefs.pendingVersionName)
    }

    @Test fun anUnreachableServerKeepsTheDownloadedUpdateAndTheDailyCheckRetries() {
        onWifi()
        StandinBackend.setRelease(62, "0.3", minRequiredCode = 0, notes = "", apk = apk)
        check()
        val id = prefs.pendingDownloadId
        UpdateChecker.apkTargetFile(app).writeBytes(apk)
        // When /app/version fails, the worker returns retry and keeps the downloaded file, its
        // download id and version name 0.3.
        StandinBackend.failing += "/app/version"
        val worker = TestListenableWorkerBuilder<UpdateCheckWorker>(app).build()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        assertTrue(UpdateChecker.apkTargetFile(app).exists())
        assertEquals(id, prefs.pendingDownloadId)
        assertEquals("0.3", prefs.pendingVersionName)
    }
}
