package com.pelrelix.browser23.data

import android.content.Context
import android.os.Looper
import com.pelrelix.browser23.App
import com.pelrelix.browser23.awaitMain
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.wireguard.WgQuickParser
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.backend.StandinBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** VPN enrollment and the migrations, each run as App.onCreate runs it at a cold start. */
@RunWith(HostRunner::class)
class EnrollmentTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val ids get() = DeviceIdPrefs(app)
    /**
     * These preferences hold the integer under "rev", which the migrations compare against. After
     * a successful cold start it reads 3, so setting it lower makes a migration run again.
     */
    private val rev get() = app.getSharedPreferences("wg_migration", Context.MODE_PRIVATE)
    private val enroll = "/api/vpn/enroll"

    /**
     * Every test starts only after the first launch has enrolled, so the request counts below
     * start at one.
     */
    @Before fun firstLaunchFinished() = runBlocking { app.enrollGate.await() }

    /** The next cold start, on the state left on disk; waits until [done]. */
    private fun coldStart(done: () -> Boolean) {
        app.onCreate()
        awaitMain("the cold start", condition = done)
    }

    /**
     * The spaces on both sides of the path stop longer paths that begin with it from being
     * counted.
     */
    private fun enrollCalls() = StandinBackend.requests.count { it.contains(" $enroll ") }

    @Test fun freshInstallSavesTheEnrolledProfileAndDeviceId() {
        assertEquals(listOf(App.DEFAULT_NAME), app.configStore.list())
        val conf = app.configStore.load(App.DEFAULT_NAME)!!
        assertTrue(conf.peers.single().allowedIps.containsAll(listOf("0.0.0.0/1", "128.0.0.0/1", "::/0")))
        assertTrue(ids.deviceId!!.startsWith("dev-"))
        assertEquals(1, enrollCalls())
    }

    @Test fun failedEnrollFallsBackToTheBundledProfileWithoutDeviceId() {
        app.configStore.delete(App.DEFAULT_NAME)
        ids.deviceId = null
        // The enroll endpoint is made to fail, so this cold start has to fall back.
        StandinBackend.failing += enroll
        coldStart { app.configStore.list().isNotEmpty() }
        // The fallback copies the bundled asset exactly, and no device id is stored when
        // enrollment did not succeed.
        assertEquals(app.assets.open("wg_default.conf").bufferedReader().readText(), app.configStore.loadRaw(App.DEFAULT_NAME))
        assertNull(ids.deviceId)
    }

    @Test fun profileWithoutDeviceIdMigratesToItsOwnKey() {
        val before = app.configStore.loadRaw(App.DEFAULT_NAME)
        ids.deviceId = null
        // A saved profile without a device id causes a second enrollment that rewrites the profile
        // text. One call from the first launch plus this one gives the 2 below.
        coldStart { ids.deviceId != null }
        assertNotEquals(before, app.configStore.loadRaw(App.DEFAULT_NAME))
        assertEquals(2, enrollCalls())
    }

    @Test fun ipv4OnlyProfileReEnrollsForIpv6() {
        // Revision 3 is the value recorded after the migrations succeed, so only the profile's
        // content can trigger this enrollment.
        rev.edit().putInt("rev", 3).apply()
        // The IPv4-only copy is the default profile's text with ", ::/0" removed. The wait then
        // expects exactly one new enroll and a non-blank default profile.
        app.configStore.save("old", app.configStore.loadRaw(App.DEFAULT_NAME)!!.replace(", ::/0", ""))
        coldStart { enrollCalls() == 2 && !app.configStore.loadRaw(App.DEFAULT_NAME).isNullOrBlank() }
        assertTrue(app.configStore.loadRaw(App.DEFAULT_NAME)!!.contains("::/0"))
    }

    @Test fun migrationRevisionIsRecordedOnlyAfterSuccess() {
        rev.edit().putInt("rev", 2).apply()
        StandinBackend.failing += enroll
        coldStart { enrollCalls() >= 1 && StandinBackend.requests.any { it.contains(enroll) } }
        // The sleep gives the failed attempt time to write anything it would. The revision must
        // still read 2 so that the next start tries again.
        Thread.sleep(300)
        assertEquals(2, rev.getInt("rev", 0))

        StandinBackend.failing.clear()
        coldStart { rev.getInt("rev", 0) == 3 }
        assertEquals(3, rev.getInt("rev", 0))

        val calls = enrollCalls()
        // coldStart returns at once here, so the sleep is what gives a stray enroll time to appear
        // in the request log.
        coldStart { true }
        Thread.sleep(300)
        assertEquals("a healthy install does not enroll again", calls, enrollCalls())
    }

    @Test fun parserRejectsBrokenProfiles() {
        // Returns the exception message, or an empty string when the text parses.
        fun error(text: String) = runCatching { WgQuickParser.parse(text) }.exceptionOrNull()?.message.orEmpty()
        val peer = "[Peer]\nPublicKey = k\nEndpoint = h:1\nAllowedIPs = 10.0.0.0/8\n"
        assertTrue(error("[Interface]\nAddress = 10.0.0.2/32\n$peer").contains("PrivateKey"))
        assertTrue(error("[Interface]\nPrivateKey = k\nAddress = a\n").contains("[Peer]"))
        assertTrue(error("[Interface]\nPrivateKey = k\nAddress = a\n" + peer.replace("10.0.0.0/8", "0.0.0.0/0")).contains("0.0.0.0/0"))
        assertTrue(error("PrivateKey = k\n").startsWith("line 1"))
        // The unknown section header sits on the fourth line, and the message names that line.
        assertTrue(error("[Interface]\nPrivateKey = k\nAddress = a\n[Wat]\n").contains("line 4"))
        // A trailing # comment after a value is accepted, so this complete profile gives no error.
        assertEquals("", error("[Interface]\nPrivateKey = k # comment\nAddress = a\n$peer"))
    }
}
