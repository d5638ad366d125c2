package com.pelrelix.browser23.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One page view. */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val visitedAt: Long,
)
