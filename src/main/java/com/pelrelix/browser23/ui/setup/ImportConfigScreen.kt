/*
 * A Compose screen that collects a profile name and WireGuard config text, either from a QR scan
 * or from a pasted field, and hands both to WireGuardConfigStore.save. The selected tab, the name,
 * the config text and a pending snackbar message are held in remembered state. Both tabs lead into
 * the local trySave function, so the same checks and error handling apply to either source. A
 * successful save calls onClose, while a caught parse or argument failure keeps the screen open
 * and queues an error message for the snackbar.
 */
package com.pelrelix.browser23.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab as MaterialTab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.wireguard.WgQuickParser
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore

/**
 * Lets the user import a WireGuard `.conf` either by scanning a QR code or by
 * pasting the file contents into a text field. The conf is saved to [store]
 * under the entered profile name, and [onClose] is called once it was saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportConfigScreen(
    store: WireGuardConfigStore,
    onClose: () -> Unit,
) {
    var tab by remember { mutableStateOf(Tab.Qr) }
    // The name starts as "default", so the user can save without typing a name and only needs to
    // supply config text.
    var profileName by remember { mutableStateOf("default") }
    var rawConf by remember { mutableStateOf("") }
    var pendingMessage by remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // The effect is keyed on pendingMessage, so each new non-null message restarts it.
    // showSnackbar suspends until the snackbar is dismissed, and resetting to null afterwards lets
    // an identical message trigger the effect again.
    LaunchedEffect(pendingMessage) {
        pendingMessage?.let {
            snackbar.showSnackbar(it)
            pendingMessage = null
        }
    }

    // stringResource can only be called during composition, so the format strings are resolved
    // here and then captured by trySave, which runs from click and scan callbacks.
    val parseFailedFmt = stringResource(R.string.import_parse_failed)
    val savedFmt = stringResource(R.string.import_saved)

    fun trySave() {
        val name = profileName.trim()
        // Returns silently, with no message, when the name is empty after trimming or the config
        // is blank. For example, a name of "  " does nothing.
        if (name.isEmpty() || rawConf.isBlank()) return
        try {
            store.save(name, rawConf)
            // The trimmed name fills the saved format string, so a name of " home " is stored and
            // reported as "home".
            pendingMessage = savedFmt.format(name)
            onClose()
        } catch (e: WgQuickParser.ParseException) {
            pendingMessage = parseFailedFmt.format(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            pendingMessage = parseFailedFmt.format(e.message ?: "")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    TextButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // tab.ordinal works as the index because Tab.entries are drawn in declaration order.
            TabRow(selectedTabIndex = tab.ordinal) {
                Tab.entries.forEach { t ->
                    MaterialTab(
                        selected = t == tab,
                        onClick = { tab = t },
                        text = { Text(t.title) },
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = profileName,
                    onValueChange = { profileName = it },
                    label = { Text("Profile name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // weight(1f) gives the tab content all the height left below the tab row and the name
            // field.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when (tab) {
                    // A scan saves right away, with no Save step. If parsing fails, the scanned
                    // text stays in rawConf and appears in the Paste tab's field.
                    Tab.Qr -> QrScanner(
                        onScanned = { text ->
                            rawConf = text
                            trySave()
                        },
                    )
                    Tab.Paste -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        OutlinedTextField(
                            value = rawConf,
                            onValueChange = { rawConf = it },
                            label = { Text("Paste your .conf contents") },
                            minLines = 8,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        )
                        // The enabled condition mirrors trySave's early return. A name that is
                        // only whitespace fails both isNotBlank and the trim check.
                        Button(
                            onClick = { trySave() },
                            enabled = profileName.isNotBlank() && rawConf.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Save") }
                    }
                }
            }
        }
    }
}

/**
 * Declaration order sets the tab order and the ordinals used as the selected index, so Qr,
 * declared first, is the initial tab.
 */
private enum class Tab(val title: String) { Qr("Scan QR"), Paste("Paste") }
