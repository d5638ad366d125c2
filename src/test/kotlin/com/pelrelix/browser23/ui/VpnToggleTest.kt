/*
 * Checks VPN auto-connect at start and each branch of the menu's VPN switch. beforeStart makes
 * Robolectric's VpnService.prepare return null, which means permission was already granted, so the
 * tunnel is expected to come up without asking. Later steps swap in a prepare intent, remove the
 * network or delete the profile. Each test then checks whether the switch connects through the
 * consent activity or stays Idle and shows a message.
 */
package com.pelrelix.browser23.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import com.pelrelix.browser23.App
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.vpn.VpnState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** VPN auto-connect at start and every branch of the menu's VPN switch. */
class VpnToggleTest : AppUiTest() {
    /**
     * A getter, so every read goes through app.vpnController again.
     */
    private val state get() = app.vpnController.state

    /** The user allowed the VPN on an earlier run. */
    override fun beforeStart(test: String) = ShadowVpnService.setPrepareResult(null)

    private fun connectedAtStart() {
        agree()
        awaitTrue("auto-connect") { state.value == VpnState.Connected }
    }

    @Test fun connectedAtStartThenOffThenOnThroughTheConsentScreen() {
        connectedAtStart()
        awaitText("VPN on")
        menu("VPN: on (tap to turn off)")
        awaitTrue("off") { state.value == VpnState.Idle }

        val consent = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result means the user must approve again. Turning the VPN on must
        // then start that intent for a result instead of connecting straight away.
        ShadowVpnService.setPrepareResult(consent)
        menu("VPN: off (tap to turn on)")
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", asked.intent.action)
        // Sending back RESULT_OK as the consent screen's answer is what lets the connection go
        // ahead.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        awaitTrue("on after consent") { state.value == VpnState.Connected }
    }

    @Test fun withoutNetworkOrProfileItSaysWhy() {
        connectedAtStart()
        menu("VPN: on (tap to turn off)")
        awaitTrue("off") { state.value == VpnState.Idle }

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The current network info is saved so it can be restored before the profile check.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        menu("VPN: off (tap to turn on)")
        awaitText("No network connection: the VPN cannot start")
        // The state stays Idle. The failure shows only as the message awaited above.
        assertEquals(VpnState.Idle, state.value)

        shadowOf(cm).setActiveNetworkInfo(network)
        // With the network restored, deleting the default profile makes the switch ask for an
        // import, which includes a Paste action.
        app.configStore.delete(App.DEFAULT_NAME)
        menu("VPN: off (tap to turn on)")
        awaitText("No VPN profile yet: import one first")
        awaitText("Paste")
    }
}
