/*
 * Shows two lists from the view model in the shared SubScreen frame: most-visited pages first,
 * then recent visits. Both lists are collected as Compose state, so the screen redraws on every
 * emission. Tapping any row queues that URL in the view model and leaves the screen. Only recent
 * rows can be deleted one by one.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.text.DateFormat
import java.util.Date

/** The 常用頁面 (most visited) list, then the 歷史 (recent) list. */
@Composable
fun HistoryScreen(vm: BrowserViewModel, onBack: () -> Unit) {
    val recent by vm.recentHistory.collectAsState()
    val mostVisited by vm.mostVisited.collectAsState()
    // The URL is queued with requestLoad rather than loaded here. HomeScreen's pending-load effect
    // delivers it to the active tab once that screen is showing again.
    val open = { url: String ->
        vm.requestLoad(url)
        onBack()
    }
    // The empty message appears only when both lists are empty. If either has rows, the list is
    // drawn instead.
    SubScreen(
        "History", onBack, recent.isEmpty() && mostVisited.isEmpty(), "No history yet",
        actions = { TextButton(onClick = { vm.clearAllHistory() }) { Text("Clear all") } },
    ) {
        if (mostVisited.isNotEmpty()) item { SectionHeader("Most visited") }
        // The "top:" prefix keeps these URL keys apart from the recent list's id keys, because
        // both lists share one LazyColumn and its keys must be unique.
        items(mostVisited, key = { "top:" + it.url }) { m ->
            SubScreenRow(m.title.ifBlank { m.url }, "${m.url} · ${m.visits} visits", { open(m.url) }, null)
        }
        if (recent.isNotEmpty()) item { SectionHeader("Recent") }
        items(recent, key = { it.id }) { h ->
            SubScreenRow(
                title = h.title.ifBlank { h.url },
                subtitle = h.url + " · " + DateFormat.getDateTimeInstance().format(Date(h.visitedAt)),
                onClick = { open(h.url) },
                onDelete = { vm.deleteHistory(h.id) },
            )
        }
    }
}
