/*
 * Opens a single Room database file that holds the four entity tables and hands out their DAOs.
 * Callers go through get, which creates the database once per process from the application
 * context.
 */
package com.pelrelix.browser23.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room database for bookmarks, browsing history, tabs and received notifications.
 */
@Database(
    entities = [
        BookmarkEntity::class,
        HistoryEntity::class,
        TabEntity::class,
        ReceivedNotificationEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class BrowserDatabase : RoomDatabase() {

    abstract fun bookmarkDao(): BookmarkDao

    abstract fun historyDao(): HistoryDao

    abstract fun tabDao(): TabDao

    abstract fun receivedNotificationDao(): ReceivedNotificationDao

    companion object {
        @Volatile
        private var instance: BrowserDatabase? = null

        fun get(context: Context): BrowserDatabase =
            instance ?: synchronized(this) {
                // When the stored schema version differs from 3 and no migration is registered,
                // Room drops and rebuilds the tables, so existing rows are lost.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    BrowserDatabase::class.java,
                    "browser23.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
