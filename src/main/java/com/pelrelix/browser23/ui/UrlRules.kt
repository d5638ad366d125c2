package com.pelrelix.browser23.ui

import java.net.URI
import java.util.Locale

private val SCHEME = Regex("^(https?|about|file|data|javascript|ftp):.*", RegexOption.IGNORE_CASE)
private val HOST_LIKE = Regex("^(localhost|[\\p{L}0-9-]+(\\.[\\p{L}0-9-]+)*\\.\\p{L}{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d{1,5})?([/?#].*)?$")
private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

/** True for text that names an address (a scheme, a host with a dot, localhost or an IPv4), not a search. */
fun looksLikeUrl(text: String): Boolean {
    val t = text.trim()
    if (t.isEmpty() || t.any { it.isWhitespace() }) return false
    return SCHEME.matches(t) || HOST_LIKE.matches(t)
}

/** Adds https:// to an address typed without a scheme. */
fun normalizeUrl(text: String): String {
    val t = text.trim()
    return if (SCHEME.matches(t)) t else "https://$t"
}

/** Second-level labels under which a country code registers names (example.co.uk). */
private val SECOND_LEVEL = setOf("co", "com", "net", "org", "gov", "edu", "ac", "or", "ne", "go")

/**
 * The registrable domain of a web URL ("news.example.co.uk" → "example.co.uk"); blank for an IP
 * address, a URL without a host or a scheme other than http/https.
 */
fun String.toRegistrable(): String {
    val uri = runCatching { URI(trim()) }.getOrNull() ?: return ""
    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return ""
    val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return ""
    if (IPV4.matches(host) || host.startsWith("[") || host.contains(':')) return ""
    val labels = host.split('.')
    if (labels.size <= 2) return host
    val keep = if (labels.last().length == 2 && labels[labels.size - 2] in SECOND_LEVEL) 3 else 2
    return labels.takeLast(keep).joinToString(".")
}
