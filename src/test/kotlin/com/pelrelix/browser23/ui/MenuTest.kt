package com.pelrelix.browser23.ui

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.hasTextNode
import com.pelrelix.browser23.stubs.backend.StandinBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The bookmark star, clearing browsing data, the promo card and the menu extras. */
class MenuTest : AppUiTest() {
    @Test fun starBookmarksThePageAndStarAgainRemovesIt() {
        agree()
        commit("https://news23.example/story", "Story")
        menu("Add bookmark")
        awaitTrue("bookmarked") { runBlocking { app.database.bookmarkDao().findByUrl("https://news23.example/story") } != null }
        // The same item reads "Remove bookmark" once the page is saved, so this second call undoes
        // the first.
        menu("Remove bookmark")
        awaitTrue("removed") { runBlocking { app.database.bookmarkDao().findByUrl("https://news23.example/story") } == null }
    }

    @Test fun clearBrowsingDataAsksFirstThenEmptiesHistory() {
        agree()
        commit("https://news23.example/a")
        awaitTrue("history") { runBlocking { vm.historyDao.search("%").size } == 1 }
        menu("Clear browsing data")
        awaitText("Clear browsing data?")
        click("Cancel")
        // Cancel leaves the one history row in place.
        assertEquals(1, runBlocking { vm.historyDao.search("%").size })
        menu("Clear browsing data")
        awaitText("Clear everything")
        click("Clear everything")
        awaitTrue("history gone") { runBlocking { vm.historyDao.search("%").isEmpty() } }
        assertFalse(rule.hasTextNode("Clear browsing data?"))
    }

    @Test fun promoOpensItsLinkAndADismissedPromoStaysHidden() {
        agree()
        awaitText("Spring bonus")
        // Opening the promo loads its link and hides the card, and a new tab does not show it
        // again.
        click("Open")
        awaitTrue("promo link") { shadowOf(webView()).lastLoadedUrl == "https://games23.example/spring" }
        assertFalse(rule.hasTextNode("Spring bonus"))
        vm.openNewTab()
        awaitTrue("second tab") { vm.tabs.value.size == 2 }
        assertFalse("a clicked promo does not come back", rule.hasTextNode("Spring bonus"))
        awaitTrue("click reported with consent") { StandinBackend.requests.any { it.contains("\"event\":\"click\"") } }
    }

    @Test fun promoDismissHidesIt() {
        agree()
        awaitText("Spring bonus")
        rule.onNodeWithContentDescription("Dismiss promo").performClick()
        awaitTrue("hidden") { !rule.hasTextNode("Spring bonus") }
        awaitTrue("reported") { StandinBackend.requests.any { it.contains("\"event\":\"dismiss\"") } }
    }

    @Test fun shareDesktopSiteAndFindInPage() {
        agree()
        commit("https://news23.example/story", "Story")
        menu("Share")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text is the current page URL.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://news23.example/story", send.getStringExtra(Intent.EXTRA_TEXT))

        val mobileAgent = webView().settings.userAgentString
        // Desktop mode switches to a user agent containing "X11; Linux x86_64", turns on wide
        // viewport and reloads once. "Mobile site" restores the exact earlier agent string.
        menu("Desktop site")
        assertTrue(webView().settings.userAgentString.contains("X11; Linux x86_64"))
        assertTrue(webView().settings.useWideViewPort)
        assertEquals(1, shadowOf(webView()).reloadInvocations)
        menu("Mobile site")
        assertEquals(mobileAgent, webView().settings.userAgentString)

        menu("Find in page")
        // The find field is located by its "Find in page" text, and closing the bar removes it.
        rule.onNodeWithText("Find in page").performTextInput("story")
        rule.onNodeWithContentDescription("Close find").performClick()
        awaitTrue("find bar closed") { !rule.hasTextNode("Find in page") }
    }
}
