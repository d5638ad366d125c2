package com.pelrelix.browser23.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow

/**
 * STAND-IN for Firebase Cloud Messaging's token service (Google Play services and Firebase's
 * servers can't be had here): `FirebaseMessaging.getInstance().token` gives this install a token
 * of its own, as FCM would, so App's token registration runs. Listed in robolectric.properties.
 */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    /**
     * Returns an already-completed task holding a random local token, whereas the real
     * FirebaseMessaging gets its token from Firebase's servers asynchronously.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        private var instance: FirebaseMessaging? = null
        private var token = newToken()

        private fun newToken() = "standin-fcm-" + UUID.randomUUID()

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging =
            instance ?: Shadow.newInstanceOf(FirebaseMessaging::class.java).also { instance = it }

        @Resetter
        @JvmStatic
        fun reset() {
            instance = null
            token = newToken()
        }
    }
}
