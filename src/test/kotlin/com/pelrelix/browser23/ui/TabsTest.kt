/*
 * Checks opening, switching and closing tabs by mixing UI gestures with direct calls such as
 * activateTab, closeTab and openNewTab. The results are read back from the tabs and activeTab
 * flows. Each step polls tab counts and the active id with awaitTrue instead of reading them once.
 * The last test fakes a page popup through the chrome client's onCreateWindow and a
 * WebViewTransport message. It then follows the child tab's link to its parent and checks that
 * back navigation returns there.
 */
package com.pelrelix.browser23.ui

import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import com.pelrelix.browser23.AppUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** New, private, switch and close tabs (one by one and all at once); a popup opens a child tab. */
class TabsTest : AppUiTest() {
    /**
     * The !! makes the test fail outright if there is no active tab when an id is read.
     */
    private fun activeId() = vm.activeTab.value!!.id

    @Test fun newPrivateSwitchAndCloseGoBackToTheLastUsedTab() {
        agree()
        val first = activeId()
        menu("New tab")
        awaitTrue("second tab") { vm.tabs.value.size == 2 }
        val second = activeId()
        menu("New private tab")
        awaitTrue("private tab") { vm.tabs.value.size == 3 && vm.activeTab.value!!.isIncognito }
        val third = activeId()

        // The first tab is activated before the private tab is reopened from the dropdown. This
        // makes the close below a test of returning to the most recently used tab, not just the
        // neighbouring tab in the list.
        vm.activateTab(first)
        awaitTrue("first active") { activeId() == first }
        // the tab dropdown (long press on the counter) lists every tab; a tap switches to it
        rule.onNodeWithContentDescription("Tabs").performTouchInput { longClick() }
        awaitText("🕶 Private tab")
        click("🕶 Private tab")
        awaitTrue("private tab active again") { activeId() == third }

        vm.closeTab(third)
        // After the third tab closes, first is expected instead of second, the tab beside it:
        // first was used last before third.
        awaitTrue("back to the most recently used") { vm.tabs.value.size == 2 && activeId() == first }
        vm.closeTab(second)
        awaitTrue("second closed") { vm.tabs.value.size == 1 }
        vm.closeTab(first)
        // Closing the only remaining tab must still leave one tab, a new one at about:newtab.
        awaitTrue("a fresh tab remains") { vm.tabs.value.size == 1 && vm.activeTab.value!!.url == "about:newtab" }
    }

    @Test fun switcherShowsEveryTabSwitchesAndCloses() {
        agree()
        val first = activeId()
        vm.openIncognitoTab()
        awaitTrue("private tab") { vm.tabs.value.size == 2 }
        rule.onNodeWithContentDescription("Tabs").performClick()
        awaitText("2 tabs")
        awaitText("🕶 Private tab")
        click("New tab")
        awaitTrue("back home on the first tab") { activeId() == first && !shown("2 tabs") }
        rule.onNodeWithContentDescription("Tabs").performClick()
        awaitText("2 tabs")
        // Index 1 closes the second card, the private tab. The header is then expected to read 1
        // tabs, still plural.
        rule.onAllNodesWithContentDescription("Close tab")[1].performClick()
        awaitTrue("one tab left") { vm.tabs.value.size == 1 && shown("1 tabs") }
    }

    @Test fun closeAllTabsLeavesOneFreshActiveTab() {
        agree()
        vm.openNewTab()
        vm.openNewTab()
        awaitTrue("three tabs") { vm.tabs.value.size == 3 }
        rule.onNodeWithContentDescription("Tabs").performClick()
        awaitText("3 tabs")
        rule.onNodeWithContentDescription("Tab menu").performClick()
        awaitText("Close all tabs")
        click("Close all tabs")
        val settled = System.currentTimeMillis() + 1_000
        // awaitTrue acts here as a one-second wait, because the condition only turns true once the
        // clock passes settled. Any close still in progress would show up in the count check that
        // follows.
        awaitTrue("the closes to settle") { System.currentTimeMillis() > settled }
        assertEquals("tabs left", 1, vm.tabs.value.size)
        val tab = vm.tabs.value.single()
        // The one remaining tab must be active, at about:newtab, and have the same id that
        // activeTab reports.
        assertTrue(tab.isActive && tab.url == "about:newtab" && tab.id == activeId())
        awaitText("1 tabs")
        rule.onNodeWithContentDescription("Back").performClick()
        // Back from the tab switcher is expected to show a screen with the text Play23.
        awaitText("Play23")
    }

    @Test fun aPopupOpensAChildTabAndBackReturnsToTheParent() {
        agree()
        commit("https://play23.example/", "Play")
        val parent = activeId()
        val wv = webView()
        // A new window is handed back through a WebViewTransport. onCreateWindow is expected to
        // put the popup's WebView into it, and the test reads it below from transport.webView.
        val transport = wv.WebViewTransport()
        // The message's target handler runs on the main looper, and its obj carries the transport
        // that onCreateWindow fills in.
        val message = Message.obtain(android.os.Handler(android.os.Looper.getMainLooper())).apply { obj = transport }
        // Called with isDialog false and isUserGesture true.
        shadowOf(wv).webChromeClient.onCreateWindow(wv, false, true, message)
        val popup: WebView = transport.webView!!
        // The popup's own WebViewClient receives its first main-frame navigation. The test expects
        // that URL to open in a new child tab and load there.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://play23.example/popup")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        awaitTrue("child tab") { vm.tabs.value.size == 2 && activeId() != parent }
        // parentOf must name the tab that was active when the popup was created.
        assertEquals(parent, vm.parentOf(activeId()))
        awaitTrue("the child's page") { shadowOf(webView()).lastLoadedUrl == "https://play23.example/popup" }

        // Back from the child must return to the parent. The size check that follows shows the
        // child tab is kept, not closed.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        awaitTrue("parent again") { activeId() == parent }
        assertTrue(vm.tabs.value.size == 2)
    }
}
