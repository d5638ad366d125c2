package com.pelrelix.browser23.data.push

import android.content.Context
import com.pelrelix.browser23.data.db.BrowserDatabase
import com.pelrelix.browser23.data.db.ReceivedNotificationEntity

/** The notification center's store: every delivered push, unread until opened. */
object NotificationInbox {
    suspend fun store(context: Context, n: PushNotification) {
        BrowserDatabase.get(context).receivedNotificationDao().upsert(
            ReceivedNotificationEntity(
                id = n.id,
                title = n.title,
                body = n.body,
                linkUrl = n.link,
                receivedAt = System.currentTimeMillis(),
                readAt = null,
            ),
        )
    }
}
