/*
 * Draws a fresh tab's page as one stateless column: a title naming private tabs, a VPN status
 * line, a card that only hands focus to the URL bar, a four-column grid of platform tiles, and two
 * chips. Every tap goes straight to one of the caller's callbacks, and nothing is stored here. A
 * platform tile passes its URL, not its id, so the caller decides how to open it.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.data.platform.Platform

/** The page of a fresh tab: a search field that focuses the URL bar, platform tiles, then AI mode and private mode. */
@Composable
fun NewTabPage(
    platforms: List<Platform>,
    isIncognito: Boolean,
    isVpnConnected: Boolean,
    onUrlFocus: () -> Unit,
    onPlatformClick: (String) -> Unit,
    onAiModeClick: () -> Unit,
    onIncognitoToggle: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading is the only sign on this page that the tab is private.
        Text(
            if (isIncognito) "Private tab" else "Browser23",
            style = MaterialTheme.typography.headlineMedium,
        )
        // The status line turns to the accent colour only while the VPN is connected.
        Text(
            if (isVpnConnected) "VPN on" else "VPN off",
            color = if (isVpnConnected) HomeColors.Accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // This is not a text field. The whole card is one click target that calls onUrlFocus, so
        // all typing happens in the URL bar.
        OutlinedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onUrlFocus)) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(Icons.Filled.Search, contentDescription = null)
                Text("Search or type a URL", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The grid is capped at 240dp tall, so the chips below stay visible. Any extra rows scroll
        // inside the grid.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.heightIn(max = 240.dp),
        ) {
            // Platform ids are the item keys, so they must be unique within the list, because lazy
            // grids reject duplicate keys.
            items(platforms, key = { it.id }) { p ->
                Column(
                    modifier = Modifier.clickable { onPlatformClick(p.url) }.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The tile shows the first character of the name. An empty name leaves the
                        // tile blank.
                        Text(p.name.take(1), color = MaterialTheme.colorScheme.onPrimaryContainer)
                    }
                    Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // AI mode and private tab have no state here. Their callbacks decide what happens.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssistChip(onClick = onAiModeClick, label = { Text("AI mode") }, leadingIcon = { Icon(Icons.Filled.AutoAwesome, null) })
            AssistChip(
                onClick = onIncognitoToggle,
                label = { Text("Private tab") },
                leadingIcon = { Icon(Icons.Filled.VisibilityOff, null) },
            )
        }
    }
}
