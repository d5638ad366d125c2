/*
 * Packages everything the VPN toggle needs into one object that can be passed as a plain
 * no-argument callback. Each call forwards the stored values unchanged to toggleVpn. The messages,
 * config store, prepare launcher and import callback are passed in at construction.
 */
package com.pelrelix.browser23.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore
import com.pelrelix.browser23.vpn.VpnController
import com.pelrelix.browser23.vpn.VpnState

internal class VpnToggleAction(
    private val vpnController: VpnController,
    private val context: Context,
    private val noNetworkMsg: String,
    private val configStore: WireGuardConfigStore,
    private val prepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val vpnState: State<VpnState>,
    private val pendingMessage: MutableState<String?>,
    private val noConfigMsg: String,
    private val onOpenImport: () -> Unit,
) : () -> Unit {
    /**
     * vpnState and pendingMessage are passed as State holders, not values. This lets toggleVpn
     * read and set their values at click time rather than at construction.
     */
    override fun invoke() {
        toggleVpn(
            vpnController = vpnController,
            context = context,
            noNetworkMsg = noNetworkMsg,
            configStore = configStore,
            prepareLauncher = prepareLauncher,
            vpnState = vpnState,
            pendingMessage = pendingMessage,
            noConfigMsg = noConfigMsg,
            onOpenImport = onOpenImport,
        )
    }
}
