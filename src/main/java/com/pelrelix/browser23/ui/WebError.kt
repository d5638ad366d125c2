package com.pelrelix.browser23.ui

/** A WebView load error. [failingUrl] is null for unknown. */
data class WebError(
    val code: Int,
    val description: String,
    val failingUrl: String?,
)
