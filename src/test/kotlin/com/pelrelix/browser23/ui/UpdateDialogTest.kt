/*
 * Prepares a downloaded update before the activity starts, then checks the dialog shown at start.
 * A forced update offers no Later and stays up when back is pressed, an optional update can be put
 * off, and a stale update clears its flag without showing any dialog. beforeStart picks between
 * these cases by the test method's name prefix, so renaming a test changes its setup.
 */
package com.pelrelix.browser23.ui

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelrelix.browser23.AppUiTest
import com.pelrelix.browser23.awaitStartupUpdateCheck
import com.pelrelix.browser23.data.update.UpdateChecker
import com.pelrelix.browser23.data.update.UpdatePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The update-ready dialog that a downloaded update brings up at start. */
class UpdateDialogTest : AppUiTest() {
    /** 0.2 (or, stale, the installed version) was downloaded and verified by an earlier run. */
    override fun beforeStart(test: String) {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // App.onCreate's own check runs first, against a backend with nothing newer
        awaitStartupUpdateCheck()
        // A name starting with stale gets version code 60, the installed version according to the
        // KDoc. Every other test gets 61, one above it.
        val code = if (test.startsWith("stale")) 60 else 61
        // Writes placeholder bytes so that a file exists at apkTargetFile.
        UpdateChecker.apkTargetFile(context).writeBytes("0.2 apk".toByteArray())
        UpdatePrefs(context).apply {
            pendingApkUrl = "https://updates.example/app/browser23-0.2.apk"
            pendingApkReady = true
            pendingVersionName = "0.2"
            pendingReleaseNotes = "Faster tabs"
            // Only tests whose names start with forced get a forced update.
            pendingForced = test.startsWith("forced")
            pendingVersionCode = code
        }
    }

    @Test fun forcedUpdateCannotBeDismissedAndInstallOpensTheInstaller() {
        awaitText("Update 0.2 ready to install")
        assertFalse(shown("Later"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        // The release notes are still shown after back and the idle wait, so back does not close a
        // forced dialog.
        assertTrue(shown("Faster tabs"))
        click("Install")
        val install = shadowOf(rule.activity).nextStartedActivity
        // An ACTION_VIEW intent with the package-archive MIME type is how an APK is handed to the
        // system installer.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun optionalUpdateCanWait() {
        awaitText("Update 0.2 ready to install")
        click("Later")
        awaitTrue("dismissed") { !shown("Faster tabs") }
    }

    @Test fun staleFlagIsClearedWithoutADialog() {
        agree()
        assertFalse(shown("Update 0.2 ready to install"))
        // Besides showing no dialog, the stale case must also reset pendingApkReady to false.
        assertFalse(UpdatePrefs(app).pendingApkReady)
    }
}
