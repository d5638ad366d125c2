/*
 * Shows a full-screen list of omnibox suggestions for the typed query, drawn from the clipboard,
 * bookmarks, stored history and a remote suggest service. Two effects keyed on the query fill in
 * history matches and, after a 200 ms pause, remote phrases. A remembered block merges these with
 * bookmarks and recent history into one deduplicated, ranked list. Tapping a row passes its text
 * to onSelect, and the row's trailing button passes the same text to onFillQuery.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.db.HistoryEntity

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONArray

@Composable
fun OmniboxOverlay(
    query: String,
    vm: BrowserViewModel,
    onSelect: (String) -> Unit,
    onFillQuery: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val clipboardManager = LocalClipboardManager.current
    val bookmarks by vm.bookmarks.collectAsState()
    val recentHistory by vm.recentHistory.collectAsState()

    // Search stored history for the current query.
    val historyMatches = remember { mutableStateOf<List<HistoryEntity>>(emptyList()) }
    // When query changes, Compose cancels the previous effect before starting this one, so each
    // lookup belongs to the current query.
    LaunchedEffect(query) {
        historyMatches.value = if (query.isBlank()) emptyList() else vm.searchHistory(query)
    }

    // Debounced async suggestions.
    val apiSuggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    LaunchedEffect(query) {
        val q = query.trim()
        // Blank or URL-like input clears the remote phrases without making a request.
        if (q.isBlank() || looksLikeUrl(q)) {
            apiSuggestions.value = emptyList()
            return@LaunchedEffect
        }
        // This is the debounce. A new keystroke changes query, which cancels this coroutine during
        // the delay, so only a query left unchanged for 200 ms reaches the network.
        delay(200)
        apiSuggestions.value = fetchGoogleSuggest(q)
    }

    // Recompute the ranked list whenever any of its inputs change.
    val suggestions: List<Suggestion> = remember(
        bookmarks,
        query,
        recentHistory,
        historyMatches.value,
        apiSuggestions.value,
    ) {
        // The clipboard is read inside the remembered block and is not a key. A clipboard change
        // alone therefore does not rebuild the list; it is picked up on the next change to one of
        // the keys.
        buildSuggestions(
            query = query,
            bookmarks = bookmarks.map { Suggestion.Bookmark(it.url, it.title) },
            historyMatches = historyMatches.value,
            recentHistory = recentHistory,
            apiSuggestions = apiSuggestions.value,
            clipboard = clipboardManager.getText()?.text,
        )
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // The key joins the subclass name with url and title, so a bookmark and a history row for
        // the same address are separate items.
        items(
            suggestions,
            key = { it::class.simpleName + ":" + it.url + ":" + it.title },
        ) { s ->
            SuggestionRow(
                suggestion = s,
                onClick = { onSelect(suggestionQueryText(s)) },
                onFill = { onFillQuery(suggestionQueryText(s)) },
            )
        }
    }
}

/**
 * Returns the address for bookmark, history and URL entries, the phrase for typed and remote
 * searches, and the clipboard text for paste.
 */
private fun suggestionQueryText(s: Suggestion): String = when (s) {
    is Suggestion.Bookmark -> s.url
    is Suggestion.History -> s.url
    is Suggestion.Url -> s.url
    is Suggestion.Search -> s.query
    is Suggestion.SuggestApi -> s.phrase
    is Suggestion.PasteAndGo -> s.text
}

/**
 * Runs on the IO dispatcher. Any failure, including a timeout, a bad URL or a non-JSON body,
 * collapses to an empty list through getOrDefault, so the overlay simply shows no remote phrases.
 */
private suspend fun fetchGoogleSuggest(q: String): List<String> = withContext(Dispatchers.IO) {
    runCatching {
        // The query is URL-encoded as UTF-8 so spaces and symbols survive; for example, "a b" is
        // sent as "a+b".
        val endpoint = URL("https://suggestqueries.google.com/complete/search?client=firefox&q=" + URLEncoder.encode(q, "UTF-8"))
        val conn = endpoint.openConnection() as HttpURLConnection
        conn.connectTimeout = 2000
        conn.readTimeout = 2000
        conn.requestMethod = "GET"
        // A status outside 200..299 yields an empty list without reading the body.
        if (conn.responseCode !in 200..299) return@runCatching emptyList<String>()
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        // Format: ["q", ["s1", "s2", ...]]
        val arr = JSONArray(text)
        // Element 1 holds the phrase array, and a missing second element yields an empty list.
        // Blank phrases are dropped when the array is mapped.
        val list = arr.optJSONArray(1) ?: return@runCatching emptyList<String>()
        (0 until list.length()).mapNotNull { list.optString(it).takeIf { s -> s.isNotBlank() } }
    }.getOrDefault(emptyList())
}

/**
 * Output order is fixed: the paste entry first, then either up to 8 recent history rows (for a
 * blank query) or the direct URL or search entry, followed by up to 5 bookmarks, 6 history matches
 * and 6 remote phrases. seenUrls drops repeated addresses and seenQueries drops repeated phrases
 * regardless of case, so the earliest-ranked copy wins.
 */
private fun buildSuggestions(
    query: String,
    bookmarks: List<Suggestion.Bookmark>,
    historyMatches: List<HistoryEntity>,
    recentHistory: List<HistoryEntity>,
    apiSuggestions: List<String>,
    clipboard: String?,
): List<Suggestion> {
    val out = mutableListOf<Suggestion>()
    val seenUrls = LinkedHashSet<String>()
    val seenQueries = LinkedHashSet<String>()
    val q = query.trim()

    // Paste is offered only when the trimmed clipboard differs from the trimmed query; a clipboard
    // of " x.com " with a query of "x.com" adds nothing.
    if (!clipboard.isNullOrBlank() && clipboard.trim() != q) {
        out += Suggestion.PasteAndGo(clipboard.trim())
    }

    // A blank query returns early, showing recent history with duplicate URLs collapsed and no
    // bookmarks or remote phrases.
    if (q.isBlank()) {
        recentHistory.take(8).forEach {
            if (seenUrls.add(it.url)) out += Suggestion.History(it.url, it.title)
        }
        return out
    }

    if (looksLikeUrl(q)) {
        out += Suggestion.Url(normalizeUrl(q))
        // Records the normalized address so a bookmark or history entry with that exact string is
        // not listed again.
        seenUrls.add(out.last().url)
    } else {
        out += Suggestion.Search(q)
        // Stored lowercased, so a remote phrase such as "Kotlin" is skipped when the user typed
        // "kotlin".
        seenQueries.add(q.lowercase())
    }

    // Bookmarks that contain the query in URL or title come before history.
    bookmarks.filter { it.matches(q) }.take(5).forEach {
        // take(5) applies before deduplication, so fewer than five bookmarks may appear.
        if (seenUrls.add(it.url)) out += it
    }

    // A history match already shown as a bookmark is dropped here, and the cap of 6 also applies
    // before deduplication.
    historyMatches.take(6).forEach {
        if (seenUrls.add(it.url)) out += Suggestion.History(it.url, it.title)
    }

    apiSuggestions.take(6).forEach {
        if (seenQueries.add(it.lowercase())) out += Suggestion.SuggestApi(it)
    }

    return out
}

/**
 * Case-insensitive substring test on either the url or the title.
 */
private fun Suggestion.Bookmark.matches(q: String): Boolean =
    url.contains(q, ignoreCase = true) || title.contains(q, ignoreCase = true)

@Composable
private fun SuggestionRow(
    suggestion: Suggestion,
    onClick: () -> Unit,
    onFill: () -> Unit,
) {
    // Bookmark and history rows show the title, falling back to the url when the title is blank,
    // with the url underneath. All other kinds show a single line.
    val (prefixIcon, primary, secondary) = when (suggestion) {
        is Suggestion.Bookmark -> Triple(Icons.Default.Star, suggestion.title.ifBlank { suggestion.url }, suggestion.url)
        is Suggestion.History -> Triple(Icons.Default.Refresh, suggestion.title.ifBlank { suggestion.url }, suggestion.url)
        is Suggestion.Url -> Triple(Icons.AutoMirrored.Filled.ArrowForward, suggestion.url, null)
        is Suggestion.Search -> Triple(Icons.Default.Search, stringResource(R.string.omnibox_search_for, suggestion.query), null)
        is Suggestion.SuggestApi -> Triple(Icons.Default.Search, suggestion.phrase, null)
        is Suggestion.PasteAndGo -> Triple(Icons.Default.Search, stringResource(R.string.omnibox_paste_and_go, suggestion.text), null)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = prefixIcon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // weight(1f) gives the text column the remaining width, so long text ellipsizes while the
        // fill button stays at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (secondary != null) {
                Text(
                    text = secondary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A separate target from the row's onClick, so filling the query and selecting a
        // suggestion remain distinct actions.
        IconButton(onClick = onFill) {
            Icon(
                painter = painterResource(id = R.drawable.ic_qs_arrow),
                contentDescription = stringResource(R.string.cd_fill_query),
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
