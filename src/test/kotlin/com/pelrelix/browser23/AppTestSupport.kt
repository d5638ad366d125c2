package com.pelrelix.browser23

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.pelrelix.browser23.ui.BrowserViewModel
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Touch mode, as on a phone: no view takes focus by itself when the activity starts. */
class TouchModeRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            base.evaluate()
        }
    }
}

/** The view model that MainActivityContent composes with. */
val AndroidComposeTestRule<*, MainActivity>.vm: BrowserViewModel
    get() = ViewModelProvider(activity)[BrowserViewModel::class.java]

/** Waits for work on background threads (Room, HTTP) and its results on the main thread. */
fun AndroidComposeTestRule<*, *>.awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}

fun SemanticsNodeInteractionsProvider.hasTextNode(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
