package com.pelrelix.browser23.data

import android.os.Looper
import com.pelrelix.browser23.App
import com.pelrelix.browser23.awaitMain
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.db.HistoryEntity
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.backend.StandinBackend
import com.pelrelix.browser23.ui.BrowserViewModel
import com.pelrelix.browser23.work.HistoryCleanupWorker
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.pelrelix.browser23.FreshStartRule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Platforms and promos: remote lists with their bundled fallbacks; the history janitor. */
@RunWith(HostRunner::class)
class RepositoryTest {
    @get:Rule val fresh = FreshStartRule()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test fun platformsComeFromTheBackendElseFromTheAsset() = runBlocking {
        StandinBackend.servePlatforms(
            """[{"id": "7", "name": "Games23", "url": "https://games23.example/", "has_ai": true},
                {"id": "", "name": "no id", "url": "https://x.example/"}]""",
        )
        val repo = app.platformsRepository
        // The entry with an empty id is dropped, so only Games23 is returned, with has_ai mapped
        // to hasAi.
        assertEquals(listOf("Games23"), repo.fetchRemote().map { it.name })
        assertTrue(repo.fetchRemote().single().hasAi)
        StandinBackend.failing += "/api/platforms"
        // A failing endpoint gives an empty list rather than an exception. fetchLocal returns the
        // two bundled entries.
        assertTrue(repo.fetchRemote().isEmpty())
        assertEquals(listOf("Play23", "News23"), repo.fetchLocal().map { it.name })
    }

    @Test fun promoFallsBackToTheBundledFeedAndReportsOnlyWithConsent() {
        // While promos fail, the view model shows the bundled promo, "welcome".
        StandinBackend.failing += "/api/promos"
        val vm = BrowserViewModel(app)
        awaitMain("the promo") { vm.activePromo.value != null }
        assertEquals("welcome", vm.activePromo.value?.id)
        vm.onPromoDismissed()
        // Dismissing without consent sends no telemetry POST.
        assertTrue(StandinBackend.requests.none { it.contains("POST /api/telemetry ") })

        StandinBackend.failing.clear()
        TelemetryConsent.get(app).grant()
        // With the endpoint back and consent granted, a new view model picks the remote "spring"
        // promo and reports its impression with the promo id.
        val online = BrowserViewModel(app)
        awaitMain("the remote promo") { online.activePromo.value != null }
        assertEquals("spring", online.activePromo.value?.id)
        awaitMain("the impression report") { StandinBackend.requests.any { it.contains("\"event\":\"impression\"") } }
        assertTrue(StandinBackend.requests.any { it.contains("\"promo_id\":\"spring\"") })
    }

    @Test fun cleanupDropsHistoryOlderThan90Days() = runBlocking {
        val dao = app.database.historyDao()
        val now = System.currentTimeMillis()
        // Visits 91 and 89 days old fall on either side of the 90-day cutoff. search("%") matches
        // every URL, so only the 89-day row remains.
        dao.insert(HistoryEntity(url = "https://old.example", title = "old", visitedAt = now - TimeUnit.DAYS.toMillis(91)))
        dao.insert(HistoryEntity(url = "https://new.example", title = "new", visitedAt = now - TimeUnit.DAYS.toMillis(89)))
        val result = TestListenableWorkerBuilder<HistoryCleanupWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf("https://new.example"), dao.search("%").map { it.url })
    }
}
