/*
 * Room access to the tabs table, ordered by orderIndex with id breaking ties, plus helpers for the
 * single active tab and for removing all incognito tabs at once.
 */
package com.pelrelix.browser23.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TabDao {
    @Query("SELECT * FROM tabs ORDER BY orderIndex ASC, id ASC")
    fun observeAll(): Flow<List<TabEntity>>

    @Query("SELECT * FROM tabs ORDER BY orderIndex ASC, id ASC")
    suspend fun getAll(): List<TabEntity>

    @Query("SELECT * FROM tabs WHERE isActive = 1 LIMIT 1")
    suspend fun getActive(): TabEntity?

    @Insert
    suspend fun insert(tab: TabEntity): Long

    @Update
    suspend fun update(tab: TabEntity)

    @Query("DELETE FROM tabs WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM tabs")
    suspend fun deleteAll()

    /**
     * Calling this before markActive leaves only the chosen tab active, and getActive returns just
     * one row either way.
     */
    @Query("UPDATE tabs SET isActive = 0")
    suspend fun clearActive()

    @Query("DELETE FROM tabs WHERE isIncognito = 1")
    suspend fun deleteIncognito()

    @Query("UPDATE tabs SET isActive = 1 WHERE id = :id")
    suspend fun markActive(id: Long)
}
