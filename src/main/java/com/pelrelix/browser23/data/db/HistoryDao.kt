/*
 * Room access to the history table, with one row per page view, feeding live lists, search and
 * pruning.
 */
package com.pelrelix.browser23.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM history ORDER BY visitedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 500): Flow<List<HistoryEntity>>

    @Query(
        "SELECT url, title, COUNT(*) AS visits FROM history WHERE visitedAt >= :since " +
            "GROUP BY url ORDER BY visits DESC LIMIT :limit",
    )
    /**
     * Counts rows per URL since the timestamp and returns the most visited, eight by default.
     */
    fun observeMostVisited(since: Long, limit: Int = 8): Flow<List<MostVisitedItem>>

    @Query(
        "SELECT * FROM history WHERE url LIKE :query OR title LIKE :query " +
            "ORDER BY visitedAt DESC LIMIT :limit",
    )
    /**
     * Patterns reach LIKE unchanged, so the caller adds its own wildcards, as in %news%.
     */
    suspend fun search(query: String, limit: Int = 20): List<HistoryEntity>

    @Insert
    suspend fun insert(entry: HistoryEntity): Long

    @Query("DELETE FROM history WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM history")
    suspend fun deleteAll()

    @Query(
        "UPDATE history SET visitedAt = :now, title = :title " +
            "WHERE id = (SELECT id FROM history WHERE url = :url ORDER BY visitedAt DESC LIMIT 1)",
    )
    /**
     * Refreshes only the newest row for the URL and returns the number of rows changed, which is 0
     * when the URL has no history.
     */
    suspend fun touchLatestByUrl(url: String, title: String, now: Long): Int

    @Query("DELETE FROM history WHERE visitedAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int
}
