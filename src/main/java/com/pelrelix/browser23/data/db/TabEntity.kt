package com.pelrelix.browser23.data.db

/**
 * Stored browser tab row.
 *
 * `position` is the tab order within the list. `isActive` marks the selected tab.
 */
data class TabEntity(
    val id: Long = 0,
    val url: String,
    val title: String,
    val position: Int,
    val isActive: Boolean,
    val updatedAt: Long,
    val isIncognito: Boolean = false,
)
