/*
 * Starts AI polling through the view model only while the AI panel is open.
 */
package com.pelrelix.browser23.ui

import androidx.compose.runtime.MutableState

internal suspend fun ensureAiPollingWhenOpen(vm: BrowserViewModel, aiPanelOpen: MutableState<Boolean>) {
    if (aiPanelOpen.value) vm.ensureAiPollingStarted()
}
