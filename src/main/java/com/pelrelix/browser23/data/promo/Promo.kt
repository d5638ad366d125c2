package com.pelrelix.browser23.data.promo

/**
 * One promo card. Only [imageUrl] is optional.
 */
data class Promo(
    val id: String,
    val title: String,
    val body: String,
    val linkUrl: String,
    val imageUrl: String? = null,
)
