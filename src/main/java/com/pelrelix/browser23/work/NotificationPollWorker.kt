package com.pelrelix.browser23.work

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.pelrelix.browser23.data.push.NotificationInbox
import com.pelrelix.browser23.data.push.NotificationPublisher
import com.pelrelix.browser23.data.push.PushApi
import com.pelrelix.browser23.data.push.PushPrefs

import java.util.concurrent.TimeUnit

/**
 * Periodic worker that polls the push inbox service for new notifications
 * since the last seen id, and posts a status-bar notification for each one.
 *
 * ### Cadence
 * Scheduled every 15 minutes via [WorkManager.enqueueUniquePeriodicWork] with
 * KEEP policy so a re-launch doesn't reset the cadence.
 *
 * ### Network
 * The only constraint is `NetworkType.CONNECTED`.
 *
 * ### Failure handling
 * - Network failure → `Result.retry()`. WorkManager will back off per its
 *   default exponential policy. We do NOT advance the cursor on failure
 *   (PushPrefs.lastSeenId stays put).
 * - Successful empty poll → `Result.success()`. Cursor unchanged is correct
 *   ("nothing new since last poll").
 * - Successful non-empty poll → cursor advances to the highest id seen so
 *   a future poll won't re-deliver these.
 */
class NotificationPollWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = PushPrefs(applicationContext)

        // Null means the request failed, while an empty list means nothing newer than the cursor
        // exists.
        val notifications = PushApi.poll(
            "https://inbox-service.example/api",
            prefs.lastSeenId,
        )

        // Network/HTTP failure — distinct from "no notifications".
        // Retry with backoff; do not advance the cursor.
        if (notifications == null) {
            Log.w(TAG, "poll failed (network or 5xx), will retry next cycle")
            return Result.retry()
        }

        if (notifications.isEmpty()) {
            return Result.success()
        }

        // Deliver each and record it in the inbox.
        for (notification in notifications) {
            // Publishing happens before storing, so an exception here leaves this notification out
            // of the inbox as well.
            NotificationPublisher.publish(applicationContext, notification)
            NotificationInbox.store(applicationContext, notification)
        }

        // Advance cursor only after ALL publishes succeeded, so a thrown
        // exception mid-loop causes a replay on the next poll rather than
        // losing the un-published tail.
        val newId = notifications.fold(notifications.first().id) { acc, n -> maxOf(acc, n.id) }
        // newId is the largest id even if the list is unsorted. For example, ids 7, 12 and 9 give
        // a cursor of 12.
        prefs.lastSeenId = newId
        Log.i(TAG, "delivered ${notifications.size} notification(s); cursor → ${prefs.lastSeenId}")

        return Result.success()
    }

    companion object {
        const val NAME = "notification-poll"
        private const val TAG = "NotificationPoll"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Fifteen minutes is the shortest periodic interval WorkManager accepts. Runs wait
            // until some network is connected.
            val request = PeriodicWorkRequestBuilder<NotificationPollWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES,
            ).setConstraints(constraints).build()

            // Calling this again with the same name leaves the existing schedule and its timing
            // untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
