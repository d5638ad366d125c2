package com.pelrelix.browser23.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
fun BookmarksScreen(vm: BrowserViewModel, onBack: () -> Unit) {
    val bookmarks by vm.bookmarks.collectAsState()
    SubScreen("Bookmarks", onBack, bookmarks.isEmpty(), "No bookmarks yet") {
        items(bookmarks, key = { it.id }) { b ->
            SubScreenRow(
                title = b.title.ifBlank { b.url },
                subtitle = b.url,
                onClick = {
                    vm.requestLoad(b.url)
                    onBack()
                },
                onDelete = { vm.deleteBookmark(b.id) },
            )
        }
    }
}
