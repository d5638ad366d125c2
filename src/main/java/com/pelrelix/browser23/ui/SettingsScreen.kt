/*
 * Builds the settings list in three sections: stored WireGuard profile names, the VPN's cumulative
 * traffic since its start date, and a telemetry consent switch. Profiles are read from the config
 * store into local state, while traffic and consent are collected as flows. The frame never shows
 * its empty text, because isEmpty is always false.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.data.consent.ConsentState
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore
import com.pelrelix.browser23.vpn.VpnController
import com.pelrelix.browser23.vpn.formatBytes
import java.text.DateFormat
import java.util.Date

/** VPN profiles, the VPN traffic totals and telemetry consent. */
@Composable
fun SettingsScreen(configStore: WireGuardConfigStore, vpnController: VpnController, onBack: () -> Unit) {
    val context = LocalContext.current
    // The consent object is fetched once per composition lifetime rather than on every
    // recomposition.
    val consent = remember { TelemetryConsent.get(context) }
    val consentState by consent.state.collectAsState()
    val stats by vpnController.stats.collectAsState()
    // The store is read once into local state and is not observed afterwards. The list refreshes
    // only when a delete here reads it again.
    val profiles = remember { mutableStateOf(configStore.list()) }
    SubScreen("Settings", onBack, isEmpty = false, emptyText = "") {
        item { SectionHeader("VPN profiles") }
        // Profile names are the keys, so they must be unique, because lazy lists reject duplicate
        // keys.
        items(profiles.value, key = { it }) { name ->
            SubScreenRow(name, "WireGuard profile", onClick = {}, onDelete = {
                configStore.delete(name)
                profiles.value = configStore.list()
            })
        }
        item {
            SectionHeader("VPN traffic")
            Text(
                "Since ${DateFormat.getDateInstance().format(Date(stats.sinceEpochMs))}: " +
                    "↓ ${formatBytes(stats.cumulativeRxBytes)} ↑ ${formatBytes(stats.cumulativeTxBytes)}",
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            TextButton(onClick = { vpnController.clearCumulativeTraffic() }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("Reset traffic totals")
            }
        }
        item {
            SectionHeader("Privacy")
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Share anonymous usage telemetry", Modifier.weight(1f))
                // The switch is on only for GRANTED, so any other state shows it off. Flipping it
                // grants or denies consent.
                Switch(
                    checked = consentState == ConsentState.GRANTED,
                    onCheckedChange = { if (it) consent.grant() else consent.deny() },
                )
            }
        }
    }
}
