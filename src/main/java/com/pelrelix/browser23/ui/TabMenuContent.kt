/*
 * Shows three tab actions in a dropdown menu. Each click first sets tabMenuOpen to false, which
 * closes the menu, and then calls the view model. The "Close all tabs" item reads the tab list at
 * click time and closes each tab by its id.
 */
package com.pelrelix.browser23.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelrelix.browser23.data.db.TabEntity

@Composable
internal fun ColumnScope.TabMenuContent(
    vm: BrowserViewModel,
    tabs: State<List<TabEntity>>,
    tabMenuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("New tab") },
        onClick = remember(vm) {
            {
                tabMenuOpen.value = false
                vm.openNewTab()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("New incognito tab") },
        onClick = remember(vm) {
            {
                tabMenuOpen.value = false
                vm.openIncognitoTab()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Close all tabs") },
        onClick = remember(tabs, vm) {
            {
                tabMenuOpen.value = false
                // The click handler reads tabs.value here, not during composition, so it closes
                // the tabs present when the user clicks. With an empty list it only closes the
                // menu.
                for (tab in tabs.value) {
                    vm.closeTab(tab.id)
                }
            }
        },
    )
}
