package com.pelrelix.browser23.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The address field. Submitting turns the text into what the active tab loads: an address is
 * normalised and anything else becomes a search, the same rule as the paste-and-go suggestion.
 */
@Composable
fun UrlBar(
    urlText: TextFieldValue,
    isFocused: Boolean,
    isVpnConnected: Boolean,
    isPageLoading: Boolean,
    onUrlChange: (TextFieldValue) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onSubmit: (String) -> Unit,
    onReload: () -> Unit,
    onStop: () -> Unit,
    onCancelFocus: () -> Unit,
    focusRequester: FocusRequester,
) {
    fun submit() {
        val t = urlText.text.trim()
        onSubmit(if (t.isEmpty()) "" else Suggestion.PasteAndGo(t).url)
    }
    OutlinedTextField(
        value = urlText,
        onValueChange = onUrlChange,
        singleLine = true,
        placeholder = { Text("Search or type a URL") },
        leadingIcon = {
            if (isVpnConnected) Icon(Icons.Filled.Lock, contentDescription = "VPN on", tint = HomeColors.Accent)
        },
        trailingIcon = {
            when {
                isFocused -> IconButton(onClick = onCancelFocus) { Icon(Icons.Filled.Close, contentDescription = "Cancel") }
                isPageLoading -> IconButton(onClick = onStop) { Icon(Icons.Filled.Close, contentDescription = "Stop") }
                else -> IconButton(onClick = onReload) { Icon(Icons.Filled.Refresh, contentDescription = "Reload") }
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { submit() }),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("url_bar")
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused != isFocused) onFocusChange(it.isFocused) },
    )
}
