package com.pelrelix.browser23.data.push

import android.util.Log
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.update.UpdateChecker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles FCM events:
 *   - onNewToken  → register the token with the backend
 *   - onMessageReceived (data payload) → update check, human-reply signal,
 *     or render an OS notification directly
 */
class Browser23MessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed update check or inbox write from cancelling the others. IO
     * suits their disk and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Drop the FCM token if telemetry consent is not granted.
        val ctx = applicationContext
        if (!TelemetryConsent.get(ctx).allowed) {
            Log.i(TAG, "telemetry consent not granted, drop FCM token")
            return
        }
        Log.i(TAG, "FCM token rotated, registering")
        // Registration runs on the callback thread; a failure is logged and the token is not
        // retried here.
        runCatching {
            val devId = DeviceIdPrefs(ctx).deviceId
            FcmTokenRegistrar.register(
                "https://push-backend.example/api",
                token,
                devId,
            )
        }.onFailure { Log.w(TAG, "register failed", it) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Silent data push: check for an app update now.
        if (message.data["type"] == "update_check") {
            Log.i(TAG, "received update_check broadcast")
            scope.launch {
                runCatching { UpdateChecker(applicationContext).checkAndDownloadIfNew() }
                    .onFailure { Log.w(TAG, "update check from FCM failed", it) }
            }
            // Return so an update_check message never reaches the notification path below.
            return
        }
        // A human replied in an AI chat conversation; notify subscribers.
        if (message.data["type"] == "ai_human_reply") {
            // A missing conversation_id becomes "", and blank ids are never emitted.
            val convId = message.data["conversation_id"].orEmpty()
            if (convId.isNotBlank()) {
                Log.i(TAG, "received ai_human_reply for conv=$convId")
                AiPushBus.emitHumanReply(convId)
            }
            return
        }
        val title = message.data["title"]
        val body = message.data["body"]
        val link = message.data["link_url"]
        // A missing or non-numeric id is null, which makes the payload incomplete and sends it to
        // polling.
        val id = message.data["id"]?.toLongOrNull()

        // Accept the data payload directly if it has the minimum fields.
        if (!title.isNullOrBlank() && !body.isNullOrBlank() && !link.isNullOrBlank() && id != null) {
            val n = PushNotification(id, title, body, link)
            NotificationPublisher.publish(applicationContext, n)
            scope.launch { NotificationInbox.store(applicationContext, n) }
            // Only move the cursor forward.
            val prefs = PushPrefs(applicationContext)
            // An id of 40 with lastSeenId 50 still shows and stores the notification, but the
            // cursor stays at 50.
            if (id > prefs.lastSeenId) prefs.lastSeenId = id
            return
        }

        // Incomplete data payload — fall back to a polling tick.
        Log.i(TAG, "FCM data payload incomplete, falling back to polling")
        triggerPollFallback()
    }

    private fun triggerPollFallback() {
        runCatching {
            val prefs = PushPrefs(applicationContext)
            // A null result returns from triggerPollFallback, so nothing is published and the
            // cursor is unchanged.
            val pushes = PushApi.poll(
                "https://push-backend.example/api",
                prefs.lastSeenId,
            ) ?: return
            for (n in pushes) {
                NotificationPublisher.publish(applicationContext, n)
                scope.launch { NotificationInbox.store(applicationContext, n) }
            }
            // An empty list gives null from maxOfOrNull, leaving lastSeenId as it was.
            pushes.maxOfOrNull { it.id }?.let {
                if (it > prefs.lastSeenId) prefs.lastSeenId = it
            }
        }
    }

    companion object {
        private const val TAG = "FcmService"
    }
}
