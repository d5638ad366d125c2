package com.pelrelix.browser23.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.R

/** Every tab as a card with its thumbnail: a tap switches to it, the close button closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabSwitcherScreen(vm: BrowserViewModel, onBack: () -> Unit) {
    val tabs = vm.tabs.collectAsState()
    val activeId by vm.activeTabId.collectAsState()
    val thumbnailVersion by vm.thumbnailVersion.collectAsState()
    val tabMenuOpen = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${tabs.value.size} tabs") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "Back") }
                },
                actions = {
                    Box {
                        IconButton(onClick = { tabMenuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "Tab menu") }
                        DropdownMenu(expanded = tabMenuOpen.value, onDismissRequest = { tabMenuOpen.value = false }) {
                            TabMenuContent(vm, tabs, tabMenuOpen)
                        }
                    }
                },
            )
        },
    ) { padding ->
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.padding(padding).padding(8.dp)) {
            items(tabs.value, key = { it.id }) { tab ->
                val thumb = remember(tab.id, thumbnailVersion) { vm.getThumbnail(tab.id) }
                Card(
                    modifier = Modifier.padding(6.dp).clickable {
                        vm.activateTab(tab.id)
                        onBack()
                    },
                    colors = if (tab.id == activeId) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    else CardDefaults.cardColors(),
                ) {
                    Column {
                        Box(Modifier.fillMaxWidth()) {
                            Text(
                                when {
                                    tab.isIncognito -> "🕶 " + tab.title.ifBlank { "Private tab" }
                                    else -> tab.title.ifBlank { tab.url.toRegistrable().ifBlank { "New tab" } }
                                },
                                maxLines = 1,
                                modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp, end = 40.dp),
                            )
                            IconButton(onClick = { vm.closeTab(tab.id) }, modifier = Modifier.align(Alignment.CenterEnd)) {
                                Icon(painterResource(R.drawable.ic_close), contentDescription = "Close tab")
                            }
                        }
                        Box(Modifier.fillMaxWidth().aspectRatio(0.75f).background(MaterialTheme.colorScheme.surfaceVariant)) {
                            if (thumb != null && !thumb.isRecycled) {
                                Image(thumb.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            }
        }
    }
}
