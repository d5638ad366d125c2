/*
 * Lists the view model's received notifications in the shared SubScreen frame. Tapping one marks
 * it read, queues its link through requestLoad and goes back, so the home screen loads the link in
 * the active tab. Each row can be deleted, and the bar action clears them all.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Received push notifications, unread ones in bold. */
@Composable
fun NotificationCenterScreen(vm: BrowserViewModel, onBack: () -> Unit) {
    val notifications by vm.notifications.collectAsState()
    SubScreen(
        "Notifications", onBack, notifications.isEmpty(), "No notifications",
        actions = { TextButton(onClick = { vm.clearAllNotifications() }) { Text("Clear all") } },
    ) {
        items(notifications, key = { it.id }) { n ->
            SubScreenRow(
                title = n.title,
                subtitle = n.body,
                bold = n.readAt == null,
                onClick = {
                    vm.markNotificationRead(n.id)
                    vm.requestLoad(n.linkUrl)
                    onBack()
                },
                onDelete = { vm.deleteNotification(n.id) },
            )
        }
    }
}
