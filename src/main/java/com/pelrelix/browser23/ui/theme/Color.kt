/*
 * Declares the fixed colors that Theme.kt maps into Material 3 light and dark schemes. Every value
 * has alpha byte 0xFF, so all are fully opaque, and several colors serve both schemes.
 */
package com.pelrelix.browser23.ui.theme

import androidx.compose.ui.graphics.Color

// Browser23 palette: blue brand, purple accent, neutral surfaces.

// --- Brand: blue ---
val Brand = Color(0xFF1A73E8)            // primary
val BrandSoft = Color(0xFFD2E3FC)        // primaryContainer
/**
 * In the dark scheme this and BrandSoft swap roles: this becomes primaryContainer and BrandSoft
 * becomes the text color on it.
 */
val OnBrandSoft = Color(0xFF0B57D0)      // onPrimaryContainer
val BrandDark = Color(0xFF8AB4F8)        // dark primary

// --- Accent ---
val Tertiary = Color(0xFF8E24AA)         // tertiary
val TertiarySoft = Color(0xFFF3E5F5)     // tertiaryContainer
val OnTertiarySoft = Color(0xFF6A1B9A)   // onTertiaryContainer

// --- Error ---
val Error = Color(0xFFD93025)            // error
/**
 * The error colors feed only the light scheme; the dark error roles keep the darkColorScheme
 * defaults.
 */
val ErrorSoft = Color(0xFFFCE8E6)        // errorContainer
val OnErrorSoft = Color(0xFFB31412)      // onErrorContainer

// --- Surfaces, light ---
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceLightLow = Color(0xFFFAFBFC)
val SurfaceContainerLow = Color(0xFFF6F9FC)
val SurfaceContainer = Color(0xFFEEF2F7)
val SurfaceContainerHigh = Color(0xFFE8EDF3)
val SurfaceContainerHighest = Color(0xFFE1E6ED)
val SurfaceVariantLight = Color(0xFFF1F3F4)
val OnSurfaceLight = Color(0xFF1F1F1F)
val OnSurfaceVariantLight = Color(0xFF5F6368)
val OutlineLight = Color(0xFFDADCE0)
val OutlineVariantLight = Color(0xFFE8EAED)

// --- Surfaces, dark ---
val SurfaceDark = Color(0xFF202124)
/**
 * Serves as surfaceVariant in the dark scheme, one step above SurfaceDark used for background and
 * surface.
 */
val SurfaceDarkHigh = Color(0xFF2D2E31)
val OnSurfaceDark = Color(0xFFE8EAED)
val OnSurfaceVariantDark = Color(0xFF9AA0A6)
val OutlineDark = Color(0xFF3C4043)
