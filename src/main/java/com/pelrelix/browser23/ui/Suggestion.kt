package com.pelrelix.browser23.ui

/**
 * Single suggestion in the autocomplete dropdown: a literal URL, a Google
 * search, a "paste-and-go" entry, a completion phrase, or a history or
 * bookmark entry.
 */
sealed interface Suggestion {
    val title: String

    /** Either a fully-qualified URL to navigate to, or a Google search URL. */
    val url: String

    data class Url(override val url: String) : Suggestion {
        override val title: String get() = url
    }

    data class Search(val query: String) : Suggestion {
        /**
         * Form-encoded as UTF-8, so "kotlin flow" gives "...search?q=kotlin+flow" and "&" becomes
         * "%26".
         */
        override val url: String
            get() = "https://www.google.com/search?q=" +
                java.net.URLEncoder.encode(query, "UTF-8")
        override val title: String
            get() = query
    }

    /**
     * "Paste and go" dropdown entry. Carries the raw pasted text; the URL
     * is computed on access: text that looks like a URL is normalized,
     * anything else becomes a Google search.
     */
    data class PasteAndGo(val text: String) : Suggestion {
        /**
         * Recomputed on every access, not cached; the title stays the raw pasted text either way.
         */
        override val url: String
            get() = if (looksLikeUrl(text)) normalizeUrl(text)
                    else "https://www.google.com/search?q=" + java.net.URLEncoder.encode(text, "UTF-8")
        override val title: String get() = text
    }

    /**
     * A completion phrase. Selecting it navigates to a Google search for
     * that phrase.
     */
    data class SuggestApi(val phrase: String) : Suggestion {
        override val url: String
            get() = "https://www.google.com/search?q=" +
                java.net.URLEncoder.encode(phrase, "UTF-8")
        override val title: String get() = phrase
    }

    /**
     * Unlike the other cases, url and title are stored as given rather than derived.
     */
    data class History(override val url: String, override val title: String) : Suggestion
    data class Bookmark(override val url: String, override val title: String) : Suggestion
}
