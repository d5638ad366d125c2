/*
 * Room access to an inbox of received notifications keyed by ids the caller supplies, with a live
 * newest-first list. markRead keeps the first read time, so a row read at 100 stays at 100 when it
 * is marked again at 200.
 */
package com.pelrelix.browser23.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceivedNotificationDao {
    /**
     * A row with the same id is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: ReceivedNotificationEntity)

    @Query("SELECT * FROM notifications_inbox ORDER BY receivedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<ReceivedNotificationEntity>>

    @Query("SELECT * FROM notifications_inbox WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ReceivedNotificationEntity?

    @Query("UPDATE notifications_inbox SET readAt = COALESCE(readAt, :ts) WHERE id = :id")
    suspend fun markRead(id: Long, ts: Long)

    @Query("DELETE FROM notifications_inbox WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM notifications_inbox")
    suspend fun deleteAll()
}
