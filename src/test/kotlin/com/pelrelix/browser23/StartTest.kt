package com.pelrelix.browser23

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import com.pelrelix.browser23.data.consent.ConsentState
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.work.HistoryCleanupWorker
import com.pelrelix.browser23.work.NotificationPollWorker
import com.pelrelix.browser23.work.UpdateCheckWorker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1: the app starts as a user starts it. */
@RunWith(HostRunner::class)
class StartTest {
    @get:Rule(order = 0) val touch = TouchModeRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsConsentOverNewTabPageWithPlatformTiles() {
        rule.awaitTrue { rule.hasTextNode("Play23") }
        rule.onNodeWithText("Privacy & Telemetry").assertIsDisplayed()
        assertEquals("about:newtab", rule.vm.activeTab.value?.url)
        val wm = WorkManager.getInstance(rule.activity)
        for (name in listOf(HistoryCleanupWorker.NAME, UpdateCheckWorker.NAME, NotificationPollWorker.NAME)) {
            assertEquals(name, 1, wm.getWorkInfosForUniqueWork(name).get().size)
        }
        rule.onNodeWithText("Agree").performClick()
        rule.awaitTrue { !rule.hasTextNode("Privacy & Telemetry") }
        assertEquals(ConsentState.GRANTED, TelemetryConsent.get(rule.activity).state.value)
    }
}
