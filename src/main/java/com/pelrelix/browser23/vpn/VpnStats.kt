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

/** Format a byte count as a human-friendly string (e.g. "12.3 MB"). */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    // Steps are powers of 1024, so 1536 bytes formats as "1.5 KB".
    bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024L * 1024L -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    else -> "%.2f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
}
