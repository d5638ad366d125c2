/*
 * Holds one parsed update response, built by doCheck and consumed by enqueueDownload.
 */
package com.pelrelix.browser23.data.update

/**
 * forced is true only when the server's min_required_code exceeds 60.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val forced: Boolean,
    val releaseNotes: String,
)
