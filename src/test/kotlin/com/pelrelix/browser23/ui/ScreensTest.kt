/*
 * Drives the menu's screens through Compose test nodes and checks each effect where it lands: in
 * the Room tables, in the URL last loaded by the Robolectric WebView shadow, in the
 * DownloadManager shadow or in app state, not just on screen. Each test seeds rows directly
 * through a DAO, NotificationInbox or DownloadsPrefs, opens a screen by its menu entry, waits for
 * a row's text and acts on it. Results are polled with awaitTrue instead of being read at once, so
 * each step has time to take effect before the next one starts.
 */
package com.pelrelix.browser23.ui

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.data.consent.ConsentState
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.db.BookmarkEntity
import com.pelrelix.browser23.data.db.HistoryEntity
import com.pelrelix.browser23.data.downloads.DownloadsPrefs
import com.pelrelix.browser23.data.push.NotificationInbox
import com.pelrelix.browser23.data.push.PushNotification
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The menu's screens: bookmarks, history, notifications, downloads, settings. */
class ScreensTest : AppUiTest() {
    /**
     * The URL that the Robolectric shadow recorded for the WebView's most recent load. The tests
     * use it to see that tapping a row navigated the page.
     */
    private fun loaded() = shadowOf(webView()).lastLoadedUrl

    /**
     * Taps the first node in the tree whose content description is Delete. With several rows, that
     * is whichever row the screen lists first, so each test's checks depend on the seeded order.
     */
    private fun deleteFirst() = rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()

    @Test fun bookmarksOpenAndDelete() {
        agree()
        val dao = app.database.bookmarkDao()
        runBlocking {
            // createdAt 1 and 2 give the two rows a fixed order. The check at the end expects the
            // first Delete button to belong to Site B, the newer row.
            dao.insert(BookmarkEntity(url = "https://a.example/", title = "Site A", folder = null, createdAt = 1))
            dao.insert(BookmarkEntity(url = "https://b.example/", title = "Site B", folder = null, createdAt = 2))
        }
        menu("Bookmarks")
        awaitText("Site A")
        click("Site A")
        // A finished load is not enough here. The condition also needs shown("Bookmarks") to be
        // false before the screen is opened again.
        awaitTrue("loaded") { loaded() == "https://a.example/" && !shown("Bookmarks") }
        menu("Bookmarks")
        awaitText("Site B")
        deleteFirst()
        // Checks the DAO, not the UI. Null for B's URL means the first Delete removed Site B.
        awaitTrue("one left") { runBlocking { dao.findByUrl("https://b.example/") } == null }
    }

    @Test fun historyListsMostVisitedAndRecentOpensDeletesAndClears() {
        agree()
        val dao = vm.historyDao
        val now = System.currentTimeMillis()
        runBlocking {
            // repeat passes 0 and then 1, so Often gets two visits, at now and at now minus 1 ms.
            // The Most visited row is then expected to read 2 visits. Once gets one visit.
            repeat(2) { dao.insert(HistoryEntity(url = "https://often.example/", title = "Often", visitedAt = now - it)) }
            dao.insert(HistoryEntity(url = "https://once.example/", title = "Once", visitedAt = now))
        }
        menu("History")
        awaitText("Most visited")
        awaitText("https://often.example/ · 2 visits")
        // More than one node carries the text Once, so index 1 takes the second match. The tap is
        // sent as a semantics action, not a touch gesture.
        rule.onAllNodesWithText("Once")[1].performSemanticsAction(SemanticsActions.OnClick)
        awaitTrue("loaded") { loaded() == "https://once.example/" }
        menu("History")
        awaitText("Recent")
        deleteFirst()
        // Three visit rows were inserted, so a count of 2 from search("%") means the first Delete
        // removed exactly one row.
        awaitTrue("row deleted") { runBlocking { dao.search("%").size } == 2 }
        click("Clear all")
        awaitTrue("cleared") { runBlocking { dao.search("%").isEmpty() } }
    }

    @Test fun newNotificationsPopUpAndTheCenterOpensDeletesAndClears() {
        agree()
        val inbox = app.database.receivedNotificationDao()
        // The notification is stored while the app is running, and its body text Fresh is then
        // awaited as the popup. Id 8 is used later to look the row up.
        runBlocking { NotificationInbox.store(app, PushNotification(8, "News", "Fresh", "https://news.example/")) }
        awaitText("Fresh")
        // The text Open is matched only inside a dialog, so a node with the same text elsewhere on
        // screen cannot be clicked by mistake.
        rule.onNode(hasText("Open") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        // Opening from the popup must do two things: load the notification's URL and set readAt on
        // row 8.
        awaitTrue("popup opened") { loaded() == "https://news.example/" && runBlocking { inbox.getById(8)?.readAt } != null }

        runBlocking { NotificationInbox.store(app, PushNotification(7, "Sale", "Today only", "https://shop.example/sale")) }
        awaitText("Today only")
        // Later closes the second popup without opening it. Row 7 is therefore still unread when
        // the notification center opens it below.
        click("Later")
        menu("Notifications")
        awaitText("Sale")
        click("Sale")
        awaitTrue("opened and read") { loaded() == "https://shop.example/sale" && runBlocking { inbox.getById(7)?.readAt } != null }
        menu("Notifications")
        awaitText("Sale")
        deleteFirst()
        awaitTrue("deleted") { runBlocking { inbox.getById(7) } == null }
        click("Clear all")
        // Row 7 is already deleted at this point, so Clear all is checked through row 8. An
        // emptied inbox shows up as null for id 8.
        awaitTrue("cleared") { runBlocking { inbox.getById(8) } == null }
    }

    @Test fun downloadsListOpenAndRemoveALongPressedImage() {
        agree()
        commit("https://news.example/", "")
        val wv = webView()
        // the WebView's engine calls the long-click listener on a long press
        val listeners = View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }.invoke(wv)
        val onLongClick = listeners.javaClass.getDeclaredField("mOnLongClickListener").apply { isAccessible = true }.get(listeners) as View.OnLongClickListener
        fun longPressImage(src: String): Boolean {
            // Each call first sets the hit-test result the listener will read (IMAGE_TYPE with the
            // given src), then returns whether the listener consumed the long press.
            shadowOf(wv).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src))
            return onLongClick.onLongClick(wv)
        }
        // An inline data: image is tried first. The listener still consumes the press, but the
        // next assertion expects no download to be recorded.
        assertTrue(longPressImage("data:image/png;base64,iVBORw0KGgo="))
        assertTrue("an inline image is no download", DownloadsPrefs(app).list().isEmpty())
        assertTrue(longPressImage("https://news.example/cat.png"))
        // single() fails unless exactly one download id was stored, the one for the https image.
        val id = DownloadsPrefs(app).list().single()
        val dm = app.getSystemService(DownloadManager::class.java)
        assertEquals(Uri.parse("https://news.example/cat.png"), shadowOf(shadowOf(dm).getRequest(id)).uri)
        // The shadow request is marked successful before the screen opens. The click below then
        // expects an activity to start for the file.
        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        menu("Downloads")
        awaitText("cat.png")
        click("cat.png")
        // a file:// address may not leave the app (Android 7 and later)
        assertEquals("content", shadowOf(rule.activity).nextStartedActivity.data?.scheme)
        // Remove must take the entry off the screen and also out of DownloadsPrefs. Both are
        // checked.
        rule.onAllNodesWithContentDescription("Remove").onFirst().performClick()
        awaitText("No downloads yet")
        assertTrue(DownloadsPrefs(app).list().isEmpty())
    }

    @Test fun settingsDeleteAProfileResetTrafficAndWithdrawConsent() {
        agree()
        menu("Settings")
        // The settings screen lists a WireGuard profile without this test adding one. Deleting it
        // must leave configStore empty.
        awaitText("WireGuard profile")
        deleteFirst()
        awaitTrue("profile deleted") { app.configStore.list().isEmpty() }
        click("Reset traffic totals")
        // Asserted right after the click with no polling, so the reset has to reach stats.value
        // within the click itself.
        assertEquals(0L, app.vpnController.stats.value.cumulativeRxBytes)
        // The first toggleable node on the settings screen is taken as the consent switch. Turning
        // it off must set the consent state to DENIED.
        rule.onAllNodes(androidx.compose.ui.test.isToggleable()).onFirst().performClick()
        awaitTrue("consent withdrawn") { TelemetryConsent.get(app).state.value == ConsentState.DENIED }
    }
}
