package com.pelrelix.browser23.ui

/** A single Downloads-manager row. */
internal data class DownloadItem(
    val id: Long,
    val title: String,
    val uri: String?,
    val mimeType: String?,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val status: Int,
    val ts: Long,
)
