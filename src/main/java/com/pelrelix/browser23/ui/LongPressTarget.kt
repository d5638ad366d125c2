/*
 * Covers the two things a long-press can report: a link's href or an image's src.
 */
package com.pelrelix.browser23.ui

/** What is under a long-press in a page. */
sealed interface LongPressTarget {
    data class Link(val href: String) : LongPressTarget
    data class Image(val src: String) : LongPressTarget
}
