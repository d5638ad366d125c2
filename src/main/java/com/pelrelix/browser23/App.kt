package com.pelrelix.browser23

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.db.BrowserDatabase
import com.pelrelix.browser23.data.platform.PlatformsRepository
import com.pelrelix.browser23.data.promo.PromoRepository
import com.pelrelix.browser23.data.push.FcmTokenRegistrar
import com.pelrelix.browser23.data.push.NotificationPublisher
import com.pelrelix.browser23.data.update.UpdateChecker
import com.pelrelix.browser23.data.wireguard.AutoEnroll
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore
import com.pelrelix.browser23.vpn.VpnController
import com.pelrelix.browser23.work.HistoryCleanupWorker
import com.pelrelix.browser23.work.NotificationPollWorker
import com.pelrelix.browser23.work.UpdateCheckWorker
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application(), Configuration.Provider {

    /** WorkManager starts on demand with this configuration (no startup provider runs it). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    val configStore: WireGuardConfigStore by lazy { WireGuardConfigStore(this) }
    val vpnController: VpnController by lazy { VpnController(this) }

    val database: BrowserDatabase by lazy { BrowserDatabase.get(this) }

    val promoRepository: PromoRepository by lazy {
        PromoRepository(
            baseUrl = "https://app-backend.example/api",
            assets = assets,
        )
    }

    val platformsRepository: PlatformsRepository by lazy {
        PlatformsRepository(
            baseUrl = "https://app-backend.example/api",
            assets = assets,
        )
    }

    /**
     * SupervisorJob keeps a failed launch, such as a throwing enroll, from cancelling the other
     * startup jobs.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Completed once ensureDefaultConfig has finished, on every branch. */
    private val _enrollGate = CompletableDeferred<Unit>()
    /**
     * Every branch of ensureDefaultConfig completes this, inside finally where work is launched,
     * so awaiting it cannot hang when enrollment throws.
     */
    val enrollGate: Deferred<Unit> = _enrollGate

    override fun onCreate() {
        super.onCreate()
        // This runs first so that enrollment starts before the workers are scheduled. Its list and
        // loadRaw calls run on the main thread.
        ensureDefaultConfig()
        // Schedule the background workers on every cold start.
        HistoryCleanupWorker.schedule(this)
        UpdateCheckWorker.schedule(this)
        // Notification center: channel must exist before any
        // NotificationManager.notify() call.
        NotificationPublisher.ensureChannel(this)
        NotificationPollWorker.schedule(this)
        // Push FCM token registration, only with telemetry consent.
        // Failures are logged, never thrown.
        registerFcmToken()
        // Private/incognito tabs are session-only. If process was
        // killed while incognito tabs were alive, drop them at next launch.
        // Runs off-main so cold start stays fast.
        appScope.launch {
            database.tabDao().deleteIncognito()
        }
        // Startup update check; failures are only logged.
        appScope.launch {
            runCatching { UpdateChecker(this@App).checkAndDownloadIfNew() }
                .onFailure { Log.w(TAG, "startup update check failed", it) }
        }
    }

    /** Fetch the FCM token and register it with the platform when telemetry
     *  consent is granted. */
    private fun registerFcmToken() {
        if (!TelemetryConsent.get(this).allowed) {
            Log.i(TAG, "telemetry consent not granted, skip FCM token register")
            return
        }
        appScope.launch {
            runCatching {
                // runCatching only covers the synchronous setup. The listener runs later, outside
                // it.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "FCM token fetch failed", task.exception)
                        return@addOnCompleteListener
                    }
                    val token = task.result ?: return@addOnCompleteListener
                    val devId = DeviceIdPrefs(this@App).deviceId
                    appScope.launch {
                        FcmTokenRegistrar.register(
                            apiBase = "https://app-backend.example/api",
                            token = token,
                            deviceId = devId,
                        )
                    }
                }
            }.onFailure { Log.w(TAG, "FCM init exception", it) }
        }
    }

    /** Auto-enroll on first launch, or migrate existing installs.
     *  All branches complete(_enrollGate). */
    private fun ensureDefaultConfig() {
        val names = configStore.list()
        if (names.isEmpty()) {
            // Fresh install - full auto-enroll + bundled fallback.
            appScope.launch {
                try { runFirstEnroll() } finally { _enrollGate.complete(Unit) }
            }
            return
        }
        val deviceId = DeviceIdPrefs(this).deviceId
        // The checks run in a fixed order and each branch returns after launching, so at most one
        // enroll or migration runs per cold start.
        if (deviceId == null) {
            // Configs exist but no device id yet: migrate the legacy conf.
            appScope.launch {
                try { migrateLegacy(DEFAULT_NAME) } finally { _enrollGate.complete(Unit) }
            }
            return
        }
        // Detect legacy IPv4-only conf (no ::/0) and re-enroll for IPv6 coverage.
        val needIpv6Migrate = names.any { name ->
            val raw = runCatching { configStore.loadRaw(name) }.getOrNull().orEmpty()
            // Blank or unreadable confs never trigger the IPv6 re-enroll. Only readable text
            // lacking "::/0" does.
            raw.isNotBlank() && !raw.contains("::/0")
        }
        if (needIpv6Migrate) {
            Log.i(TAG, "detected legacy IPv4-only conf, re-enrolling for IPv6 coverage")
            appScope.launch {
                try { migrateLegacy(DEFAULT_NAME) } finally { _enrollGate.complete(Unit) }
            }
            return
        }
        // Force a re-enroll until the stored rev reaches CURRENT_WG_MIGRATION_REV;
        // the rev is only recorded after a successful migration.
        val prefs = getSharedPreferences("wg_migration", MODE_PRIVATE)
        // The default is 0, so installs with no stored rev re-enroll once. With rev 3, stored
        // values 0, 1 and 2 all re-enroll.
        val localRev = prefs.getInt("rev", 0)
        if (localRev < CURRENT_WG_MIGRATION_REV) {
            Log.i(TAG, "migration rev $localRev < $CURRENT_WG_MIGRATION_REV, re-enrolling to fetch latest node")
            appScope.launch {
                try {
                    val ok = migrateLegacy(DEFAULT_NAME)
                    // The gate completes whether or not this succeeds, so waiters never block on a
                    // failed migration.
                    if (ok) prefs.edit().putInt("rev", CURRENT_WG_MIGRATION_REV).apply()
                } finally { _enrollGate.complete(Unit) }
            }
            return
        }
        // Existing healthy install - proceed immediately.
        _enrollGate.complete(Unit)
    }

    private fun runFirstEnroll() {
        val enrolled = try {
            AutoEnroll.enroll(this, "https://app-backend.example")
        } catch (e: Throwable) {
            Log.w(TAG, "auto-enroll failed", e)
            null
        }
        // If a profile already exists once enrollment returns, it is kept and nothing is written
        // here, so the enrolled conf and its device id are not stored.
        if (configStore.list().isNotEmpty()) return
        // The enrolled conf wins. The bundled asset is used only when enrollment failed or
        // returned null.
        val raw = enrolled?.rawConf ?: readBundledConfOrNull()
        if (raw == null) {
            Log.w(TAG, "no enrolled conf and no bundled fallback; user must import manually")
            return
        }
        configStore.save(DEFAULT_NAME, raw)
        // A bundled fallback leaves the device id unset, so the next cold start finds profiles but
        // no device id and takes the migrateLegacy branch.
        if (enrolled != null) {
            DeviceIdPrefs(this).deviceId = enrolled.deviceId
            Log.i(TAG, "auto-enroll ok device=${enrolled.deviceId} ip=${enrolled.allocatedIp}")
        }
    }

    /** @return true if migration succeeded so caller can record the rev. */
    private fun migrateLegacy(name: String): Boolean {
        val enrolled = try {
            AutoEnroll.enroll(this, "https://app-backend.example")
        } catch (e: Throwable) {
            Log.w(TAG, "legacy migration failed, keeping old conf", e)
            // On failure the stored conf and device id stay unchanged and the rev is not recorded,
            // so the same branch is tried again next cold start.
            return false
        }
        // Only the named profile is rewritten, even when a different profile failed the IPv6
        // check.
        configStore.save(name, enrolled.rawConf)
        DeviceIdPrefs(this).deviceId = enrolled.deviceId
        Log.i(TAG, "migrated legacy '$name' to per-device key device=${enrolled.deviceId}")
        return true
    }

    /**
     * Any failure to open or read the asset, including a missing file, yields null.
     */
    private fun readBundledConfOrNull(): String? = try {
        assets.open(DEFAULT_ASSET).bufferedReader().use { it.readText() }
    } catch (_: Throwable) {
        null
    }

    companion object {
        private const val TAG = "App"
        // Profile name written by both auto-enroll and legacy migration.
        const val DEFAULT_NAME = "default"

        /** Bundled fallback conf, used only when auto-enroll fails and no
         *  conf exists on the device yet. */
        private const val DEFAULT_ASSET = "wg_default.conf"

        /** Bump this to force existing installs to re-enroll on next cold start. */
        private const val CURRENT_WG_MIGRATION_REV = 3
    }
}
