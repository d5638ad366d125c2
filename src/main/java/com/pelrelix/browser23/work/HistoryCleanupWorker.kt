package com.pelrelix.browser23.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.pelrelix.browser23.data.db.BrowserDatabase

import java.util.concurrent.TimeUnit

/**
 * Daily janitor that drops browsing-history rows older than [RETENTION_DAYS].
 * Any failure makes WorkManager retry the run.
 */
class HistoryCleanupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Any exception thrown while deleting becomes a retry, never a failure result.
     */
    override suspend fun doWork(): Result = runCatching {
        // The cutoff is now minus 7,776,000,000 ms (90 days); rows older than that are removed.
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        val dao = BrowserDatabase.get(applicationContext).historyDao()
        dao.deleteOlderThan(cutoff)
    }.fold(
        onSuccess = { Result.success() },
        onFailure = { Result.retry() },
    )

    companion object {
        const val RETENTION_DAYS: Long = 90
        private val RETENTION_MS = TimeUnit.DAYS.toMillis(RETENTION_DAYS)

        const val NAME = "history-cleanup"

        /**
         * Idempotent — safe to call from every cold start. KEEP policy means a
         * second call with the same unique name is a no-op (the first
         * registration wins, so the cadence stays stable).
         */
        fun schedule(context: Context) {
            // This runs about once a day, and WorkManager picks the exact time within each period.
            val request = PeriodicWorkRequestBuilder<HistoryCleanupWorker>(
                repeatInterval = 1,
                repeatIntervalTimeUnit = TimeUnit.DAYS,
            ).build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
