/*
 * Tests the profile import screen reached from the menu. openImport replaces the "default" text in
 * the profile name field with the test's name. A profile is then supplied by pasting text or
 * through a QR scan result, and app.configStore is checked for the raw text saved under that name.
 * The bundled wg_default.conf serves as the valid profile.
 */
package com.pelrelix.browser23.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.pelrelix.browser23.AppUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Importing a WireGuard profile by paste and by QR scan, from the menu. */
class ImportScreenTest : AppUiTest() {
    private val conf get() = app.assets.open("wg_default.conf").bufferedReader().readText()

    private fun openImport(name: String) {
        agree()
        menu("Import VPN profile")
        awaitText("Profile name")
        rule.onNode(hasSetTextAction() and hasText("default")).performTextReplacement(name)
    }

    @Test fun pasteSavesAProfileAndABrokenOneSaysWhy() {
        openImport("work")
        click("Paste")
        // Save stays disabled while the paste field is empty.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // A profile with no PrivateKey and no peer fails to parse. The error is shown, and
        // "default" remains the only saved profile.
        rule.onNode(hasSetTextAction() and hasText("Paste your .conf contents")).performTextReplacement("[Interface]\nAddress = 10.0.0.2/32\n")
        click("Save")
        awaitText("Could not read the config", substring = true)
        assertTrue(app.configStore.list() == listOf("default"))

        rule.onNode(hasSetTextAction() and hasText("Paste your .conf contents")).performTextReplacement(conf)
        click("Save")
        awaitTrue("saved and closed") { app.configStore.list().contains("work") && !shown("Profile name") }
        // The pasted text is stored unchanged.
        assertEquals(conf, app.configStore.loadRaw("work"))
    }

    @Test fun aScannedCodeIsSaved() {
        openImport("phone")
        click("Scan a QR code")
        // The scan starts the SCAN intent for a result. The SCAN_RESULT sent back is saved under
        // the chosen name.
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", conf))
        awaitTrue("saved") { app.configStore.loadRaw("phone") == conf }
    }
}
