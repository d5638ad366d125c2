/*
 * Shows a modal dialog asking whether to continue past an SSL error, with the prompt's description
 * and host filled into the body text; Proceed calls onProceed, while Cancel and any dismissal call
 * onCancel.
 */
package com.pelrelix.browser23.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrelix.browser23.R

@Composable
fun SslErrorDialog(
    prompt: SslErrorPrompt,
    onProceed: () -> Unit,
    onCancel: () -> Unit,
) {
    // onDismissRequest uses onCancel, so tapping outside or pressing back rejects the request just
    // as Cancel does.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.ssl_dialog_title)) },
        text = {
            Text(
                stringResource(R.string.ssl_dialog_body, prompt.description, prompt.host)
            )
        },
        confirmButton = {
            TextButton(onClick = onProceed) {
                Text(stringResource(R.string.ssl_dialog_proceed))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.ssl_dialog_cancel))
            }
        },
    )
}
