/*
 * One inbox entry, whose id comes from the caller; readAt stays null until the entry is read.
 */
package com.pelrelix.browser23.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications_inbox")
data class ReceivedNotificationEntity(
    @PrimaryKey val id: Long,
    val title: String,
    val body: String,
    val linkUrl: String,
    val receivedAt: Long,
    val readAt: Long?,
)
