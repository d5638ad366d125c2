/*
 * Shows the downloads whose IDs DownloadsPrefs has recorded, with each entry's status and size
 * read from the system DownloadManager. A LaunchedEffect keyed on a counter re-queries every two
 * seconds while the screen is in composition. Rows open finished files with ACTION_VIEW or remove
 * single entries, and a confirm dialog clears every recorded entry. Each removal updates both
 * DownloadManager and DownloadsPrefs, then trims the in-memory list at once so the UI does not
 * wait for the next poll.
 */
package com.pelrelix.browser23.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.downloads.DownloadsPrefs
import kotlinx.coroutines.delay

/**
 * Screen entry point; onBack is only wired to the top bar's navigation icon.
 */
@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The DownloadItem list backs the LazyColumn and is refreshed from
    // DownloadManager every two seconds while the screen is visible.
    var items by remember { mutableStateOf<List<DownloadItem>>(emptyList()) }
    // True while the clear-all confirmation dialog is shown.
    var clearConfirm by remember { mutableStateOf(false) }
    // Polling counter; its value matters only as the LaunchedEffect key.
    var tick by remember { mutableStateOf(0) }

    // Each run queries, waits two seconds, then bumps tick, which changes the key and restarts the
    // effect, forming a loop. Leaving the composition cancels the coroutine during delay, which
    // stops polling. queryDownloads is called here directly, with no dispatcher switch.
    LaunchedEffect(tick) {
        items = queryDownloads(ctx)
        delay(2_000)
        tick++
    }

    // Confirming clears DownloadManager and prefs, then empties the list locally, so the empty
    // state shows before the next poll.
    if (clearConfirm) {
        AlertDialog(
            onDismissRequest = { clearConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    clearAllDownloads(ctx)
                    items = emptyList()
                    clearConfirm = false
                }) { Text("Clear all") }
            },
            dismissButton = {
                TextButton(onClick = { clearConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Clear download history?") },
            text = { Text("Removes entries and deletes the files from device storage. This cannot be undone.") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Downloads") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_back),
                            contentDescription = "Back",
                        )
                    }
                },
                actions = {
                    if (items.isNotEmpty()) {
                        // Only offered when there is something to clear, since this action sits
                        // inside the items.isNotEmpty() check.
                        IconButton(onClick = { clearConfirm = true }) {
                            Icon(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = "Clear all downloads",
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        if (items.isEmpty()) {
            // Also shown on first composition until the first query fills items, since the list
            // starts empty.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.downloads_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(modifier = Modifier.padding(padding)) {
                // Rows are keyed by download ID so identity holds across polls. Delete filters the
                // local list right away instead of waiting up to two seconds for the next query.
                items(items, key = { it.id }) { item ->
                    DownloadRow(
                        item = item,
                        onClick = { openDownload(ctx, item) },
                        onDelete = {
                            removeDownload(ctx, item.id)
                            items = items.filter { it.id != item.id }
                        },
                    )
                }
            }
        }
    }
}

/**
 * One entry: title, status label with a size summary, a progress bar while running, and a remove
 * button. Only STATUS_SUCCESSFUL rows are clickable, so unfinished files are never opened.
 */
@Composable
private fun DownloadRow(
    item: DownloadItem,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.status == DownloadManager.STATUS_SUCCESSFUL, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all width left after the fixed-size remove button, so
        // long titles ellipsize rather than push the button off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // Any status not listed, including the 0 used when the status column is missing, maps
            // to the unknown label.
            val statusLabel = stringResource(
                when (item.status) {
                    DownloadManager.STATUS_PENDING -> R.string.downloads_status_pending
                    DownloadManager.STATUS_RUNNING -> R.string.downloads_status_running
                    DownloadManager.STATUS_PAUSED -> R.string.downloads_status_paused
                    DownloadManager.STATUS_SUCCESSFUL -> R.string.downloads_status_success
                    DownloadManager.STATUS_FAILED -> R.string.downloads_status_failed
                    else -> R.string.downloads_status_unknown
                },
            )
            // For example, total 1048576 and done 524288 give "512KB / 1.0MB".
            val sizeStr = formatSize(item.totalBytes, item.downloadedBytes)
            Text(
                text = "$statusLabel · $sizeStr",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Requiring totalBytes > 0 skips the bar when the size is unknown (-1) or zero, which
            // also avoids dividing by zero.
            if (item.status == DownloadManager.STATUS_RUNNING && item.totalBytes > 0) {
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(
                    progress = { (item.downloadedBytes.toFloat() / item.totalBytes.toFloat()) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                )
            }
        }
        // Removal is available in every status, including running downloads.
        IconButton(onClick = onDelete) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = "Remove",
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/** Query Android's DownloadManager for the IDs we previously recorded
    and return a UI-friendly list sorted newest-first. */
private fun queryDownloads(ctx: Context): List<DownloadItem> {
    // Only IDs this app stored are shown; with none stored, DownloadManager is never queried.
    val ids = DownloadsPrefs(ctx).list()
    if (ids.isEmpty()) return emptyList()
    val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val query = DownloadManager.Query().setFilterById(*ids.toLongArray())
    val out = mutableListOf<DownloadItem>()
    // Any exception from the query or cursor reads is swallowed. Rows already added to out are
    // still returned, so a failure mid-cursor yields a partial list.
    runCatching {
        dm.query(query).use { cursor ->
            val idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            val titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val mimeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
            val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val sofarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val tsIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
            while (cursor.moveToNext()) {
                out.add(
                    DownloadItem(
                        id = if (idIdx >= 0) cursor.getLong(idIdx) else -1,
                        title = (if (titleIdx >= 0) cursor.getString(titleIdx) else null) ?: "",
                        uri = if (uriIdx >= 0) cursor.getString(uriIdx) else null,
                        mimeType = if (mimeIdx >= 0) cursor.getString(mimeIdx) else null,
                        totalBytes = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1,
                        downloadedBytes = if (sofarIdx >= 0) cursor.getLong(sofarIdx) else 0,
                        status = if (statusIdx >= 0) cursor.getInt(statusIdx) else 0,
                        ts = if (tsIdx >= 0) cursor.getLong(tsIdx) else 0,
                    ),
                )
            }
        }
    }
    // Newest first by last-modified time; the sort is stable, so equal timestamps keep cursor
    // order.
    return out.sortedByDescending { it.ts }
}

/** Try to open the downloaded file with ACTION_VIEW, using any MIME type
    when none is known. Failures to start an activity are ignored. */
private fun openDownload(ctx: Context, item: DownloadItem) {
    // Downloads without a local URI yet, such as pending ones, cannot be opened.
    val uriStr = item.uri ?: return
    // A file:// URI may not leave the app from Android 7 on, so the download's content URI is used.
    val uri = Uri.parse(uriStr).let {
        // Non-file schemes are used as-is. A null result from getUriForDownloadedFile ends the
        // call.
        if (it.scheme == "file") (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getUriForDownloadedFile(item.id) else it
    } ?: return
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, item.mimeType ?: "*/*")
        // NEW_TASK lets startActivity work from a non-activity Context. The read grant lets the
        // receiving app read the content URI.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    runCatching { ctx.startActivity(intent) }
}

/**
 * DownloadManager.remove drops the entry and deletes its file. Its failures are ignored, but the
 * prefs record is removed anyway, so the row does not come back on the next poll.
 */
private fun removeDownload(ctx: Context, id: Long) {
    val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    runCatching { dm.remove(id) }
    DownloadsPrefs(ctx).remove(id)
}

/**
 * Same as removeDownload, but for every recorded ID with one batched DownloadManager call.
 */
private fun clearAllDownloads(ctx: Context) {
    val prefs = DownloadsPrefs(ctx)
    val ids = prefs.list()
    if (ids.isEmpty()) return
    val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    runCatching { dm.remove(*ids.toLongArray()) }
    // Prefs are cleared even if the DownloadManager call failed.
    ids.forEach { prefs.remove(it) }
}

/**
 * Binary units. KB is truncated to a whole number (1536 gives "1KB"), while MB and GB keep
 * decimals (5242880 gives "5.0MB"). format uses the default locale, so the decimal separator can
 * differ. Negative input gives "?".
 */
private fun formatBytes(n: Long): String = when {
    n < 0 -> "?"
    n < 1024L -> "${n}B"
    n < 1024L * 1024L -> "${n / 1024L}KB"
    n < 1024L * 1024L * 1024L -> "%.1fMB".format(n / 1024f / 1024f)
    else -> "%.2fGB".format(n / 1024f / 1024f / 1024f)
}

/**
 * An unknown total (-1) or zero total shows only the bytes done, such as "200KB".
 */
private fun formatSize(total: Long, done: Long): String =
    if (total > 0) "${formatBytes(done)} / ${formatBytes(total)}" else formatBytes(done)
