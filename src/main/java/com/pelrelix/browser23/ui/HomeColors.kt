/*
 * Names the two home-screen accent colours by their role and maps them onto the theme's Brand and
 * Error colours.
 */
package com.pelrelix.browser23.ui

import androidx.compose.ui.graphics.Color
import com.pelrelix.browser23.ui.theme.Brand
import com.pelrelix.browser23.ui.theme.Error

/** Home-screen accents: [Accent] for neutral actions, [PrivacyLoss] for ones that erase data. */
object HomeColors {
    val Accent: Color = Brand
    val PrivacyLoss: Color = Error
}
