/*
 * Renders the dialog's cancel button, which only lowers the shared confirm flag and leaves
 * browsing data untouched.
 */
package com.pelrelix.browser23.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun DismissClearDataButton(showClearDataConfirm: MutableState<Boolean>) {
    // The remember has no key, so the click lambda keeps the state object from the first
    // composition.
    TextButton(
        onClick = remember { { showClearDataConfirm.value = false } },
        content = { Text("Cancel", color = HomeColors.Accent) },
    )
}
