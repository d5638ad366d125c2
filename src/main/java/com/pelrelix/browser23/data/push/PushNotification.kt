package com.pelrelix.browser23.data.push

/** One push message: from an FCM data payload or from the inbox poll. */
data class PushNotification(
    val id: Long,
    val title: String,
    val body: String,
    val link: String,
)
