package com.pelrelix.browser23.vpn

/**
 * UI-facing state of the VPN lifecycle.
 *
 * [Idle]       – nothing happening.
 * [Connecting] – a connection attempt is in progress.
 * [Connected]  – tunnel is up.
 * [Error]      – last attempt failed; carries a user-displayable string.
 */
sealed interface VpnState {
    data object Idle : VpnState
    data object Connecting : VpnState
    data object Connected : VpnState
    /**
     * Being a data class, two Error states with the same message compare equal.
     */
    data class Error(val message: String) : VpnState
}
