/*
 * Renders the confirming button of the clear-data dialog: a click wipes all browsing data through
 * the view model, then closes the dialog by lowering the shared confirm flag.
 */
package com.pelrelix.browser23.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Confirm "Clear everything" — click handler is remembered per [vm]. */
@Composable
internal fun ClearAllDataButton(vm: BrowserViewModel, showClearDataConfirm: MutableState<Boolean>) {
    TextButton(
        onClick =
            remember(vm) {
                {
                    vm.clearAllBrowsingData()
                    // Set only after the clear call returns, so the dialog stays up until the
                    // clear request has been issued.
                    showClearDataConfirm.value = false
                }
            },
        content = { Text("Clear everything", color = HomeColors.PrivacyLoss) },
    )
}
