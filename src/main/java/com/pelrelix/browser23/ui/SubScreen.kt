/*
 * Provides the shared frame and row pieces for the list screens. SubScreen draws a top bar with
 * back and optional actions, then either the caller's lazy list content or centred empty text.
 * SubScreenRow is one tappable two-line row with an optional delete button, and SectionHeader is a
 * styled group title. Callers decide emptiness themselves and pass it in as isEmpty.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.R

/** The frame of the list screens: a top bar with back, then the list, or [emptyText] when it has no rows. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubScreen(
    title: String,
    onBack: () -> Unit,
    isEmpty: Boolean,
    emptyText: String,
    actions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "Back") }
                },
                actions = actions,
            )
        },
    ) { padding ->
        if (isEmpty) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding), content = content)
        }
    }
}

/** One row of a list screen: title and subtitle; a tap opens, the trailing button (if any) deletes. */
@Composable
internal fun SubScreenRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    onDelete: (() -> Unit)?,
    bold: Boolean = false,
    deleteLabel: String = "Delete",
) {
    // The whole row is one click target. There is no end padding, so the delete button sits at the
    // edge.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all the width the button leaves, and long text is cut off with
        // an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (bold) FontWeight.Bold else null,
            )
            Text(
                subtitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Passing null for onDelete removes the button entirely, so the row has no trailing space.
        if (onDelete != null) IconButton(onClick = onDelete) { Icon(painterResource(R.drawable.ic_close), contentDescription = deleteLabel) }
    }
}

/**
 * Written as an expression body, so it returns whatever Text returns and draws one padded title in
 * the primary colour.
 */
@Composable
internal fun SectionHeader(text: String) = Text(
    text,
    style = MaterialTheme.typography.titleSmall,
    color = MaterialTheme.colorScheme.primary,
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
)
