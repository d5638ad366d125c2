package com.pelrelix.browser23.data.platform

/**
 * A platform entry, loaded from `GET /platforms` or the bundled `assets/platforms.json`.
 */
data class Platform(
    val id: String,
    val name: String,
    val url: String,
    val iconUrl: String?,
    val hasAi: Boolean = false,
)
