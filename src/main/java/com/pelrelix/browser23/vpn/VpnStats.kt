package com.pelrelix.browser23.vpn

/**
 * Snapshot of the user's cumulative VPN traffic plus the current session's
 * byte counts.
 */
data class VpnStats(
    val sessionRxBytes: Long,
    val sessionTxBytes: Long,
    val cumulativeRxBytes: Long,
    val cumulativeTxBytes: Long,
    /** Epoch millis when the cumulative counter started accumulating. */
    val sinceEpochMs: Long,
)
