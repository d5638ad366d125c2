/*
 * Runs under HostRunner, so App and its VpnController are built as they are at start, while the
 * GoBackend shadow stands in for the tunnel. The first test connects with the bundled default
 * profile, injects traffic through ShadowGoBackend.carry and advances the main looper so
 * time-based work can read the shadow's counters. It then checks the session and cumulative totals
 * across disconnect and clear. The other tests cover a profile that cannot be parsed and
 * VpnTrafficStore's handling of counters that go back down.
 */
package com.pelrelix.browser23.vpn

import android.os.Looper
import com.pelrelix.browser23.App
import com.pelrelix.browser23.awaitMain
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.ShadowGoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The tunnel through VpnController as App builds it, and the traffic totals. */
@RunWith(HostRunner::class)
class VpnTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun awaitState(expected: VpnState, controller: VpnController) {
        awaitMain("$expected", timeoutMs = 5_000) { controller.state.value == expected }
        assertEquals(expected, controller.state.value)
    }

    @Test fun connectScopesTheTunnelToTheAppAndDisconnectKeepsTotals() {
        val vpn = app.vpnController
        vpn.connect(app.assets.open("wg_default.conf").bufferedReader().readText())
        awaitState(VpnState.Connected, vpn)
        // The tunnel config must include only this app's package, so only this app's traffic is
        // routed through the VPN.
        assertEquals(setOf(app.packageName), ShadowGoBackend.config!!.`interface`.includedApplications)

        // Counts 3000 bytes received and 1000 sent in the shadow. The main looper is then idled
        // for two seconds, and the wait also steps two seconds at a time, so work scheduled on
        // that looper can read the new counters.
        ShadowGoBackend.carry(3_000, 1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        awaitMain("session traffic", timeoutMs = 5_000, step = Duration.ofSeconds(2)) { vpn.stats.value.sessionRxBytes != 0L }
        // Totals start at zero in this test, so the session's 3000 bytes received are also the
        // cumulative total.
        assertEquals(3_000L, vpn.stats.value.sessionRxBytes)
        assertEquals(3_000L, vpn.stats.value.cumulativeRxBytes)

        vpn.disconnect()
        awaitState(VpnState.Idle, vpn)
        // Disconnect zeroes the session figures but keeps the cumulative ones, here the 1000 bytes
        // sent.
        assertEquals(0L, vpn.stats.value.sessionRxBytes)
        assertEquals(1_000L, vpn.stats.value.cumulativeTxBytes)

        vpn.clearCumulativeTraffic()
        assertEquals(0L, vpn.stats.value.cumulativeRxBytes)
    }

    @Test fun aBadProfileEndsInError() {
        val vpn = app.vpnController
        // The value not-a-key cannot be parsed as a WireGuard key, so the connect attempt must end
        // in an Error state.
        vpn.connect("[Interface]\nPrivateKey = not-a-key\nAddress = 10.0.0.2/32\n")
        awaitMain("error", timeoutMs = 5_000) { vpn.state.value is VpnState.Error }
        assertTrue(vpn.state.value.toString(), vpn.state.value is VpnState.Error)
    }

    @Test fun trafficStoreCountsRestartsAsFreshSessions() {
        val store = VpnTrafficStore(app)
        // observe returns the running cumulative pair of received and sent bytes. Readings of 500
        // and then 800 are treated as one rising counter, so the total is 800. The next reading,
        // 200, is below 800, so it counts as a restart and all 200 is added: 800 + 200 = 1000.
        assertEquals(500L to 0L, store.observe(500, 0))
        assertEquals(800L to 0L, store.observe(800, 0))
        // the counter went back: a new session, counted in full
        assertEquals(1_000L to 0L, store.observe(200, 0))
        // After resetSession, the next reading of 100 is added in full: 1000 + 100 = 1100.
        store.resetSession()
        assertEquals(1_100L to 0L, store.observe(100, 0))
    }
}
