/*
 * Packages the omnibox cancel step as a plain function object that captures focus, the active tab
 * state and the URL bar state, so callers can pass it as a lambda.
 */
package com.pelrelix.browser23.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue

/** Omnibox cancel action bound to its [HomeScreen] state. */
internal class CancelOmniboxAction(
    private val focusManager: FocusManager,
    private val activeState: WebViewState?,
    private val urlBarFocused: MutableState<Boolean>,
    private val urlBarValue: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        // Forwards the four captured values unchanged on every call.
        cancelOmnibox(focusManager, activeState, urlBarFocused, urlBarValue)
    }
}
