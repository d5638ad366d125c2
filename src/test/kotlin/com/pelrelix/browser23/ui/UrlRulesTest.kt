/*
 * Runs as plain JUnit with no Android runtime. It pins down the rules for telling a typed address
 * from a search, for adding a missing scheme, and for cutting a URL's host down to its registrable
 * domain.
 */
package com.pelrelix.browser23.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the URL bar and the tab list rest on. */
class UrlRulesTest {
    @Test fun addressesAreToldFromSearches() {
        for (url in listOf("example.org", "https://example.org/a b".substringBefore(' '), "localhost:8080/x", "192.168.0.1", "about:blank", "news.example.co.uk/path?q=1")) {
            assertTrue(url, looksLikeUrl(url))
        }
        // The empty string, a question that contains a domain, and a dotted version like v1.2 must
        // all count as searches.
        for (text in listOf("kotlin flow", "hello", "", "what is example.org", "v1.2")) {
            assertFalse(text, looksLikeUrl(text))
        }
    }

    @Test fun normalizeAddsHttpsOnlyWhenThereIsNoScheme() {
        // Surrounding spaces are trimmed and https is added. An existing http or about: scheme is
        // kept unchanged.
        assertEquals("https://example.org", normalizeUrl(" example.org "))
        assertEquals("http://example.org", normalizeUrl("http://example.org"))
        assertEquals("about:blank", normalizeUrl("about:blank"))
    }

    @Test fun registrableDomain() {
        // Subdomains are removed, and a two-part suffix such as co.uk stays whole. IP hosts, the
        // about and ftp schemes, and unparsable text all give an empty string.
        assertEquals("example.org", "https://www.news.example.org/a".toRegistrable())
        assertEquals("example.co.uk", "https://news.example.co.uk/".toRegistrable())
        assertEquals("example.org", "http://example.org".toRegistrable())
        assertEquals("", "https://192.168.0.1/".toRegistrable())
        assertEquals("", "about:newtab".toRegistrable())
        assertEquals("", "ftp://example.org/".toRegistrable())
        assertEquals("", "not a url".toRegistrable())
    }

    @Test fun submittedTextBecomesAnAddressOrASearch() {
        assertEquals("https://example.org", Suggestion.PasteAndGo("example.org").url)
        // Text that is not an address becomes a Google search with a form-encoded query: the
        // spaces become + and & becomes %26.
        assertEquals("https://www.google.com/search?q=a+%26+b", Suggestion.PasteAndGo("a & b").url)
    }
}
