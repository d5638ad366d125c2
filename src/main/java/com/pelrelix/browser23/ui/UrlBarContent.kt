/*
 * Connects the URL bar to the hoisted text and focus states and to the active page's WebViewState.
 * It reads both mutable states and builds callbacks that write back into them or call load, reload
 * and stop on the active page. All of these are passed to UrlBar. Callbacks that capture
 * activeState or focusManager are remembered with those values as keys, so a new active page gets
 * fresh callbacks.
 */
package com.pelrelix.browser23.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

@Composable
internal fun UrlBarContent(
    isVpnConnected: Boolean,
    activeState: WebViewState?,
    focusManager: FocusManager,
    urlFocusRequester: FocusRequester,
    urlBarValueState: MutableState<TextFieldValue>,
    urlBarFocusedState: MutableState<Boolean>,
) {
    val urlBarValue = urlBarValueState.value
    val urlBarFocused = urlBarFocusedState.value
    // If there is no active page, the bar shows as not loading.
    val isLoading = activeState?.isLoading == true
    // This has no remember keys, so it keeps writing to the state object from the first
    // composition. Callers must pass the same MutableState each time.
    val onUrlChange = remember {
        { v: TextFieldValue ->
            urlBarValueState.value = v
        }
    }
    val onFocusChange = remember {
        { f: Boolean ->
            urlBarFocusedState.value = f
        }
    }
    val onSubmitUrl = remember(activeState, focusManager) {
        { u: String ->
            if (u.isNotEmpty()) {
                // If there is no active page, nothing loads, but focus is still cleared below.
                activeState?.loadUrl(u)
                focusManager.clearFocus()
                urlBarFocusedState.value = false
            }
        }
    }
    val onReload = remember(activeState) {
        {
            activeState?.reload()
            // The safe call has type Unit?, so returning Unit explicitly makes the lambda a () ->
            // Unit.
            Unit
        }
    }
    val onStop = remember(activeState) {
        {
            activeState?.stopLoading()
            Unit
        }
    }
    // Leaves editing mode and puts the current page address back into the bar
    val onCancelFocus = remember(focusManager, activeState) {
        {
            focusManager.clearFocus()
            urlBarFocusedState.value = false
            // If the page has no current URL, the bar is cleared. If there is no active page, the
            // typed text stays in the bar.
            activeState?.let { urlBarValueState.value = TextFieldValue(it.currentUrl.orEmpty()) }
            Unit
        }
    }
    UrlBar(
        urlText = urlBarValue,
        isFocused = urlBarFocused,
        isVpnConnected = isVpnConnected,
        isPageLoading = isLoading,
        onUrlChange = onUrlChange,
        onFocusChange = onFocusChange,
        onSubmit = onSubmitUrl,
        onReload = onReload,
        onStop = onStop,
        onCancelFocus = onCancelFocus,
        focusRequester = urlFocusRequester,
    )
}
