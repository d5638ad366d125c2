package com.pelrelix.browser23.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.vpn.VpnStats
import com.pelrelix.browser23.vpn.formatBytes

/** The tab count in a rounded box: a tap opens the tab switcher, a long press the tab menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TabCounterButton(tabCount: Int, onClick: () -> Unit, onOpenMenu: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(8.dp)
            .size(28.dp)
            .border(2.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(6.dp))
            .combinedClickable(onClick = onClick, onLongClick = onOpenMenu)
            .semantics { contentDescription = "Tabs" },
        contentAlignment = Alignment.Center,
    ) {
        Text(tabCount.toString(), style = MaterialTheme.typography.labelLarge)
    }
}

/** The main menu. Every entry closes the menu, then runs its action. */
@Composable
fun BrowserMenu(
    expanded: Boolean,
    canGoBack: Boolean,
    canGoForward: Boolean,
    isBookmarked: Boolean,
    isVpnConnected: Boolean,
    isVpnLoading: Boolean,
    vpnStats: VpnStats,
    isDesktopSite: Boolean,
    canShare: Boolean,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onBookmark: () -> Unit,
    onNewTab: () -> Unit,
    onNewIncognitoTab: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenHistory: () -> Unit,
    onClearData: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenImport: () -> Unit,
    onOpenDownloads: () -> Unit,
    onShare: () -> Unit,
    onAddToHome: () -> Unit,
    onOpenSettings: () -> Unit,
    onVpnToggle: () -> Unit,
    onFindInPage: () -> Unit,
    onToggleDesktopSite: () -> Unit,
    onEnterPip: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        @Composable
        fun entry(label: String, enabled: Boolean = true, action: () -> Unit) = DropdownMenuItem(
            text = { Text(label) },
            enabled = enabled,
            onClick = {
                onDismiss()
                action()
            },
        )
        entry("Back", canGoBack, onBack)
        entry("Forward", canGoForward, onForward)
        entry("Reload", action = onReload)
        entry(if (isBookmarked) "Remove bookmark" else "Add bookmark", action = onBookmark)
        HorizontalDivider()
        entry("New tab", action = onNewTab)
        entry("New private tab", action = onNewIncognitoTab)
        entry("Bookmarks", action = onOpenBookmarks)
        entry("History", action = onOpenHistory)
        entry("Downloads", action = onOpenDownloads)
        entry("Notifications", action = onOpenNotifications)
        HorizontalDivider()
        entry(
            when {
                isVpnLoading -> "VPN: connecting…"
                isVpnConnected -> "VPN: on (tap to turn off)"
                else -> "VPN: off (tap to turn on)"
            },
            action = onVpnToggle,
        )
        Text(
            "Session ↓ ${formatBytes(vpnStats.sessionRxBytes)} ↑ ${formatBytes(vpnStats.sessionTxBytes)}\n" +
                "Total ↓ ${formatBytes(vpnStats.cumulativeRxBytes)} ↑ ${formatBytes(vpnStats.cumulativeTxBytes)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        entry("Import VPN profile", action = onOpenImport)
        HorizontalDivider()
        entry("Share", canShare, onShare)
        entry("Add to home screen", canShare, onAddToHome)
        entry("Find in page", action = onFindInPage)
        entry(if (isDesktopSite) "Mobile site" else "Desktop site", action = onToggleDesktopSite)
        entry("Picture-in-picture", action = onEnterPip)
        entry("Clear browsing data", action = onClearData)
        entry("Settings", action = onOpenSettings)
    }
}
