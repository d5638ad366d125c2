package com.pelrelix.browser23.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored browser tab row.
 *
 * `position` is the tab order within the list. `isActive` marks the selected tab.
 */
@Entity(tableName = "tabs")
data class TabEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    @ColumnInfo(name = "orderIndex") val position: Int,
    val isActive: Boolean,
    val updatedAt: Long,
    val isIncognito: Boolean = false,
)
