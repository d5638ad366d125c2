/*
 * Result row of the grouped most-visited query: a URL with its visit count.
 */
package com.pelrelix.browser23.data.db

data class MostVisitedItem(
    val url: String,
    val title: String,
    val visits: Int,
)
