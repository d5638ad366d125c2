/*
 * Enqueues a daily WorkManager job that builds an UpdateChecker on each run and turns its outcome
 * into a WorkManager result; nothing runs until schedule is called.
 */
package com.pelrelix.browser23.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pelrelix.browser23.data.update.UpdateChecker
import java.util.concurrent.TimeUnit

/**
 * Runs once per day to check for an update and download it if it is new.
 * Any failure makes the work retry.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val checker = UpdateChecker(applicationContext)
            checker.checkAndDownloadIfNew()
            Result.success()
        } catch (_: Throwable) {
            // Retry has WorkManager run the job again after its backoff delay, before the next
            // daily run.
            Result.retry()
        }
    }

    companion object {
        /**
         * Unique work name, so every schedule call refers to the same single job.
         */
        const val NAME = "update-check"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.DAYS).build()
            // With KEEP, calling schedule again while the job is enqueued leaves the existing job
            // and its timing unchanged.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }
    }
}
