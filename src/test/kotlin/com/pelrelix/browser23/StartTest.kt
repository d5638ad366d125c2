package com.pelrelix.browser23

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import com.pelrelix.browser23.data.consent.ConsentState
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.stubs.backend.StandinBackend
import com.pelrelix.browser23.work.HistoryCleanupWorker
import com.pelrelix.browser23.work.NotificationPollWorker
import com.pelrelix.browser23.work.UpdateCheckWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The first start and its telemetry consent, as a user starts the app. */
class StartTest : AppUiTest() {
    @Test fun startShowsConsentOverNewTabPageWithPlatformTiles() {
        awaitText("Play23")
        rule.onNodeWithText("Privacy & Telemetry").assertIsDisplayed()
        assertEquals("about:newtab", vm.activeTab.value?.url)
        val wm = WorkManager.getInstance(rule.activity)
        for (name in listOf(HistoryCleanupWorker.NAME, UpdateCheckWorker.NAME, NotificationPollWorker.NAME)) {
            assertEquals(name, 1, wm.getWorkInfosForUniqueWork(name).get().size)
        }
        agree()
        assertEquals(ConsentState.GRANTED, TelemetryConsent.get(rule.activity).state.value)
    }

    @Test fun consentCanBeDeclinedOnTheFirstRun() {
        awaitText("Decline")
        click("Decline")
        awaitTrue("the dialog closes") { !shown("Privacy & Telemetry") }
        assertEquals(ConsentState.DENIED, TelemetryConsent.get(rule.activity).state.value)
    }

    @Test fun aRefusedTokenRegistrationAtTheNextStartIsOnlyLogged() {
        agree()
        StandinBackend.failing += "/api/push/register"
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }   // on a phone: the process ends
        try {
            app.onCreate()   // the next cold start, with consent
            awaitTrue("the start's FCM token registration") { StandinBackend.requests.any { it.contains("POST /api/push/register") } }
            Thread.sleep(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
