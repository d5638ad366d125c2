package com.pelrelix.browser23

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.pelrelix.browser23.stubs.HostRunner
import com.pelrelix.browser23.stubs.backend.StandinBackend
import com.pelrelix.browser23.ui.BrowserViewModel
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Before the activity starts: touch mode, as on a phone (no view takes focus by itself), and
 * empty tables, as on a new install (Robolectric's SQLite outlives the test's data dir).
 */
class FreshStartRule(private val beforeStart: (test: String) -> Unit = {}) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            val app = ApplicationProvider.getApplicationContext<App>()
            Thread { app.database.clearAllTables() }.apply { start(); join() }
            beforeStart(description.methodName)
            base.evaluate()
        }
    }
}

/** Waits for work on background threads and what it posts to the main looper, letting [step] of looper time pass each round. */
fun awaitMain(what: String, timeoutMs: Long = 10_000, step: Duration = Duration.ZERO, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}

/** The WebView under [root], as HomeScreen shows the active tab's. */
fun findWebView(root: View): WebView? = root as? WebView
    ?: (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

/** App.onCreate's own update check, against the backend as the test found it, has run. */
fun awaitStartupUpdateCheck() {
    awaitMain("the startup update check") { StandinBackend.requests.any { it.contains("/app/version") } }
    Thread.sleep(300)
}

fun SemanticsNodeInteractionsProvider.hasTextNode(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** The app started as a user starts it: MainActivity through the real App, on the host runner. */
@RunWith(HostRunner::class)
abstract class AppUiTest {
    @get:Rule(order = 0) val fresh = FreshStartRule { beforeStart(it) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** What the device is like before the app starts, for the test method [test]. */
    open fun beforeStart(test: String) {}

    /** The view model that MainActivityContent composes with. */
    val vm: BrowserViewModel get() = ViewModelProvider(rule.activity)[BrowserViewModel::class.java]
    val app: App get() = rule.activity.application as App

    /** Waits for work on background threads (Room, HTTP) and its results on the main thread. */
    fun awaitTrue(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
        }
    }

    fun shown(text: String) = rule.hasTextNode(text)

    fun awaitText(text: String, substring: Boolean = false) = awaitTrue(text) { rule.hasTextNode(text, substring) }

    fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** First run: the consent dialog answered with Agree, and the first tab seeded. */
    fun agree() {
        awaitText("Agree")
        click("Agree")
        awaitTrue("first tab") { vm.activeTab.value != null && !rule.hasTextNode("Agree") }
    }

    fun menu(entry: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForIdle()
        awaitText(entry)
        click(entry)
        rule.waitForIdle()
    }

    /** The active tab's WebView, as HomeScreen shows it. */
    fun webView(): WebView = findWebView(rule.activity.window.decorView) ?: error("no WebView shown")

    /** The page at [url] commits as a WebView reports it. */
    fun commit(url: String, title: String = "") {
        val wv = webView()
        val client = shadowOf(wv).webViewClient
        client.onPageStarted(wv, url, null)
        shadowOf(wv).webChromeClient.onReceivedTitle(wv, title)
        client.doUpdateVisitedHistory(wv, url, false)
        client.onPageFinished(wv, url)
        rule.waitForIdle()
    }
}
