/*
 * Holds a parsed wg-quick file as WgQuickParser builds it: one interface and the peers in file
 * order.
 */
package com.pelrelix.browser23.data.wireguard

/**
 * 解析後的 WireGuard 設定（對應 wg-quick 格式 .conf）。
 */
data class WireGuardConfig(
    val iface: Interface,
    val peers: List<Peer>,
) {
    data class Interface(
        val privateKey: String,
        val addresses: List<String>,
        val dns: List<String>,
        val mtu: Int?,
    )

    /**
     * presharedKey is null when its key is absent. persistentKeepalive is null when its key is
     * absent or not an integer.
     */
    data class Peer(
        val publicKey: String,
        val presharedKey: String?,
        val endpoint: String,
        val allowedIps: List<String>,
        val persistentKeepalive: Int?,
    )
}
