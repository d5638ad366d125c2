package com.pelrelix.browser23.data

import android.app.NotificationManager
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.pelrelix.browser23.App
import com.pelrelix.browser23.awaitMain
import com.pelrelix.browser23.findWebView
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.push.AiPushBus
import com.pelrelix.browser23.data.push.Browser23MessagingService
import com.pelrelix.browser23.data.push.PushPrefs
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.backend.StandinBackend
import com.pelrelix.browser23.work.NotificationPollWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.pelrelix.browser23.FreshStartRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM messages, token registration and the inbox poll. */
@RunWith(HostRunner::class)
class PushTest {
    @get:Rule val fresh = FreshStartRule()
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The service is created lazily, so it is built on first use inside the test, after the JUnit
     * rule has run, rather than at construction.
     */
    private val service by lazy { Robolectric.buildService(Browser23MessagingService::class.java).create().get() }
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val inbox get() = app.database.receivedNotificationDao()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm").apply { data.forEach { addData(it.first, it.second) } }.build()

    private fun awaitInbox(size: Int) = runBlocking {
        // Collects the DAO's flow until it emits a list of exactly size rows, and fails after 10
        // seconds.
        withTimeout(10_000) { inbox.observeRecent().first { it.size == size } }
    }

    @Test fun fullPayloadShowsStoresAndMovesTheCursorForward() {
        service.onMessageReceived(message("id" to "50", "title" to "Hi", "body" to "News", "link_url" to "https://news23.example/a"))
        // The notification is posted under the message's own id, 50.
        val posted = shadowOf(nm).getNotification(50)
        assertEquals("Hi", shadowOf(posted).contentTitle)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("https://news23.example/a", tap.getStringExtra("push_url"))
        assertEquals(50L, PushPrefs(app).lastSeenId)
        // The stored row starts unread, with readAt still null.
        assertEquals(null, awaitInbox(1).single().readAt)

        // An older id, 40, is still shown and stored, which is why the inbox reaches 2, but the
        // cursor stays at 50.
        service.onMessageReceived(message("id" to "40", "title" to "Old", "body" to "b", "link_url" to "https://x.example"))
        assertEquals("the cursor never moves back", 50L, PushPrefs(app).lastSeenId)
        awaitInbox(2)
    }

    @Test fun partialPayloadPollsTheInbox() {
        StandinBackend.addNotification("Promo", "Body", "https://play23.example/p")
        val id = StandinBackend.addNotification("Second", "Body 2", "https://play23.example/q")
        // Without an id, the service fetches notifications after the cursor (0 here). Both backend
        // entries are shown, and the cursor moves to the higher returned id.
        service.onMessageReceived(message("title" to "no id"))
        assertEquals(id, PushPrefs(app).lastSeenId)
        assertEquals(2, shadowOf(nm).size())
        assertTrue(StandinBackend.requests.any { it.startsWith("push-backend.example GET /api/notifications?after_id=0") })
        awaitInbox(2)
    }

    @Test fun humanReplyGoesToTheBusAndUpdateCheckRunsTheChecker() = runBlocking {
        // The collector runs on another dispatcher, and the short sleep gives it time to subscribe
        // before the message is sent.
        val got = CoroutineScope(Dispatchers.Default).async { withTimeout(5_000) { AiPushBus.events.first() } }
        Thread.sleep(100)
        service.onMessageReceived(message("type" to "ai_human_reply", "conversation_id" to "conv-9"))
        assertEquals("conv-9", got.await())

        val before = StandinBackend.requests.count { it.contains("/app/version") }
        service.onMessageReceived(message("type" to "update_check"))
        // Polls the request log until a new /app/version request appears, which shows the checker
        // ran.
        withTimeout(10_000) { while (StandinBackend.requests.count { it.contains("/app/version") } == before) Thread.sleep(20) }
        assertEquals("nothing else is shown", 0, shadowOf(nm).size())
    }

    @Test fun tokensAreRegisteredOnlyWithConsent() {
        service.onNewToken("token-a")
        // The sleep gives any registration request time to reach the log before the check that
        // none was sent.
        Thread.sleep(300)
        assertTrue("neither the start nor a new token registers", StandinBackend.requests.none { it.contains("/api/push/register") })
        TelemetryConsent.get(app).grant()
        service.onNewToken("token-b")
        // Once consent is granted, a new token goes to push-backend.example together with the
        // token value.
        assertTrue(StandinBackend.requests.any { it.startsWith("push-backend.example POST /api/push/register") && it.contains("token-b") })

        app.onCreate()   // the next cold start, with consent
        awaitMain("the start's FCM token registration") {
            // On the next start, the app's own token, prefixed standin-fcm-, is registered with
            // app-backend.example.
            StandinBackend.requests.any { it.startsWith("app-backend.example POST /api/push/register") && it.contains("standin-fcm-") }
        }
    }

    @Test fun aTappedNotificationOpensItsLinkInTheBrowser() {
        // push_url is the extra carried by a posted notification's tap intent, as checked in the
        // first test.
        val tap = android.content.Intent(app, com.pelrelix.browser23.MainActivity::class.java).putExtra("push_url", "https://news23.example/tapped")
        val activity = Robolectric.buildActivity(com.pelrelix.browser23.MainActivity::class.java, tap).setup().get()
        awaitMain("the push link", step = java.time.Duration.ofMillis(50)) {
            findWebView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } == "https://news23.example/tapped"
        }
    }

    @Test fun pollWorkerRetriesOnFailureAndAdvancesToTheHighestId() = runBlocking {
        val worker = TestListenableWorkerBuilder<NotificationPollWorker>(app).build()
        StandinBackend.failing += "/api/notifications"
        // While the endpoint fails, the worker asks WorkManager to retry and leaves the cursor at
        // 0.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        assertEquals(0L, PushPrefs(app).lastSeenId)

        StandinBackend.failing.clear()
        // With no notifications on the backend, the worker still succeeds.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        StandinBackend.addNotification("a", "b", "https://a.example")
        val top = StandinBackend.addNotification("c", "d", "https://c.example")
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // The cursor lands on the larger of the two new ids, and both notifications are stored.
        assertEquals(top, PushPrefs(app).lastSeenId)
        assertEquals(2, inbox.observeRecent().first().size)
        // Runs anything still queued on the main looper before the test returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
