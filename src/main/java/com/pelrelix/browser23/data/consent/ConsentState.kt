package com.pelrelix.browser23.data.consent

/**
 * User decision on telemetry consent.
 */
enum class ConsentState { NOT_ASKED, GRANTED, DENIED }
