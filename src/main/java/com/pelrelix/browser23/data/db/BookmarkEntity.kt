package com.pelrelix.browser23.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved page. `folder` is nullable. */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val folder: String?,
    val createdAt: Long,
)
