/*
 * Builds two fixed Material 3 color schemes from the palette and provides a composable that wraps
 * its content in one of them, chosen by a dark-mode flag. The flag defaults to the system
 * day/night setting, so callers pass darkTheme only to force a mode. No dynamic or wallpaper-based
 * color is read.
 */
package com.pelrelix.browser23.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * No dynamic color: Browser23 uses its own fixed palette.
 * The system day/night setting is respected (isSystemInDarkTheme).
 */
private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = SurfaceLight,
    primaryContainer = BrandSoft,
    onPrimaryContainer = OnBrandSoft,
    secondary = Brand,
    onSecondary = SurfaceLight,
    secondaryContainer = BrandSoft,
    onSecondaryContainer = OnBrandSoft,
    tertiary = Tertiary,
    onTertiary = SurfaceLight,
    tertiaryContainer = TertiarySoft,
    onTertiaryContainer = OnTertiarySoft,
    background = SurfaceLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    error = Error,
    onError = SurfaceLight,
    errorContainer = ErrorSoft,
    onErrorContainer = OnErrorSoft,
    outline = OutlineLight,
    outlineVariant = OutlineVariantLight,
    surfaceContainerLowest = SurfaceLight,
    surfaceContainerLow = SurfaceContainerLow,
    surfaceContainer = SurfaceContainer,
    surfaceContainerHigh = SurfaceContainerHigh,
    surfaceContainerHighest = SurfaceContainerHighest,
)

/**
 * Sets only some roles. Secondary, error and the surfaceContainer tiers keep the darkColorScheme
 * defaults, not palette values. Tertiary takes the soft container color, with the darker accent as
 * its text color.
 */
private val DarkColors = darkColorScheme(
    primary = BrandDark,
    onPrimary = OnSurfaceLight,
    primaryContainer = OnBrandSoft,
    onPrimaryContainer = BrandSoft,
    tertiary = TertiarySoft,
    onTertiary = OnTertiarySoft,
    background = SurfaceDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceDarkHigh,
    onSurfaceVariant = OnSurfaceVariantDark,
    outline = OutlineDark,
)

@Composable
fun Browser23Theme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Content reads the chosen scheme through MaterialTheme.colorScheme, so components inside pick
    // up these colors without passing them down.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
