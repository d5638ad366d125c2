/*
 * Renders the two action groups of the home screen's top app bar: a tab counter with a quick tab
 * dropdown, and the overflow browser menu. An instance is built with state holders, the view model
 * and navigation callbacks, then called as a composable inside the bar's RowScope. Each
 * recomposition reads the passed snapshot states (tabs, active tab, VPN state and stats, bookmark
 * flag, per-tab desktop mode), so the UI follows them. User actions leave either through view
 * model calls, through the navigation callbacks, or by writing the caller's MutableStates (menu
 * open, clear-data confirm, pending message, find-in-page).
 */
package com.pelrelix.browser23.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.db.TabEntity
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore
import com.pelrelix.browser23.vpn.VpnController
import com.pelrelix.browser23.vpn.VpnState
import com.pelrelix.browser23.vpn.VpnStats

/**
 * Keeps only references handed in by the caller. The one piece of state it creates itself is the
 * tab dropdown flag, which is remembered inside the composition.
 */
internal class HomeScreenTopBarActions(
    private val activeRuntime: TabRuntime?, private val activeTab: State<TabEntity?>,
    private val vm: BrowserViewModel, private val onOpenTabSwitcher: () -> Unit,
    private val tabs: State<List<TabEntity>>, private val activeState: WebViewState?,
    private val isVpnConnected: Boolean, private val onOpenBookmarks: () -> Unit,
    private val onOpenHistory: () -> Unit, private val onOpenNotifications: () -> Unit,
    private val onOpenImport: () -> Unit, private val onOpenDownloads: () -> Unit,
    private val context: Context, private val onOpenSettings: () -> Unit,
    private val vpnState: State<VpnState>, private val vpnController: VpnController,
    private val noNetworkMsg: String, private val configStore: WireGuardConfigStore,
    private val noConfigMsg: String,
    private val prepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val menuOpen: MutableState<Boolean>, private val isBookmarked: State<Boolean>,
    private val vpnStats: State<VpnStats>,
    private val desktopSiteByTab: SnapshotStateMap<Long, Boolean>,
    private val showClearDataConfirm: MutableState<Boolean>,
    private val pendingMessage: MutableState<String?>,
    private val findInPageOpen: MutableState<Boolean>
) {
    /**
     * The invoke operator lets callers use an instance like a composable function. Wrapping the
     * body in with(topAppBar) places both Boxes in the bar's row scope.
     */
    @Composable
    operator fun invoke(topAppBar: RowScope) = with(topAppBar) {
        // The tab dropdown flag is local to this composition, unlike menuOpen, which is hoisted to
        // the caller. Nothing outside this composable can open or close the tab dropdown.
        var tabMenuOpen by remember { mutableStateOf(false) }
        // The Box anchors the tab dropdown to the counter button, so the menu opens from the
        // button's top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            // Before the switcher opens, a thumbnail of the active WebView is stored for the
            // active tab id. This lets the switcher show the page as it is now. The save is
            // skipped when there is no runtime, no active tab, or the capture returns null, but
            // the switcher still opens.
            TabCounterButton(
                tabCount = tabs.value.size,
                onClick = {
                    activeRuntime?.let { rt ->
                        activeTab.value?.id?.let { id ->
                            captureWebViewThumbnail(rt.webView)?.let { vm.setThumbnail(id, it) }
                        }
                    }
                    onOpenTabSwitcher()
                },
                onOpenMenu = { tabMenuOpen = true },
            )
            // The tab dropdown is dismissed either by tapping outside it or by choosing any item,
            // since each item's onClick clears the flag first.
            DropdownMenu(
                expanded = tabMenuOpen,
                onDismissRequest = { tabMenuOpen = false }
            ) {
                // "New private tab"
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.new_incognito_tab)) },
                    onClick = {
                        tabMenuOpen = false
                        vm.openIncognitoTab()
                    }
                )
                // The divider separates the private-tab action from the list of existing tabs.
                HorizontalDivider()
                // A tab per row: bold title, dim domain. Tapping the
                // row switches to that tab.
                tabs.value.forEach { tab ->
                    val isActive = tab.id == vm.activeTabId.value
                    DropdownMenuItem(
                        text = {
                            Column {
                                // The first matching branch sets the label. A private tab titled
                                // "News" shows "🕶 News", and a private tab with a blank title
                                // shows "🕶 Private tab". A normal tab with a blank title but a URL
                                // shows its registrable domain. A tab with neither a title nor a
                                // URL shows "Empty tab".
                                Text(
                                    text = when {
                                        tab.isIncognito && tab.title.isNotBlank() ->
                                            "🕶 ${tab.title}"
                                        tab.isIncognito -> "🕶 Private tab"
                                        tab.title.isNotBlank() -> tab.title
                                        // If toRegistrable returns a blank string, the full URL is
                                        // shown instead, so the label is never empty.
                                        tab.url.isNotBlank() -> tab.url.toRegistrable().ifBlank { tab.url }
                                        else -> "Empty tab"
                                    },
                                    fontWeight = if (isActive) androidx.compose.ui.text.font.FontWeight.Bold
                                                 else null,
                                    maxLines = 1,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                                // The dim domain line appears only for normal tabs that have a
                                // URL. Private tabs never show where they point.
                                if (tab.url.isNotBlank() && !tab.isIncognito) {
                                    Text(
                                        text = tab.url.toRegistrable().ifBlank { tab.url },
                                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        },
                        leadingIcon = {
                            if (tab.isIncognito)
                                Icon(Icons.Filled.VisibilityOff, null, modifier = Modifier.size(18.dp))
                        },
                        onClick = {
                            tabMenuOpen = false
                            vm.activateTab(tab.id)
                        }
                    )
                }
            }
        }
        // This second Box anchors BrowserMenu to the menu icon.
        Box(contentAlignment = Alignment.TopStart) {
            // The icon only sets the hoisted menuOpen flag. BrowserMenu's onDismiss clears it, and
            // the caller can also clear it.
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu))
            }

            // A missing WebViewState yields empty strings, which makes canShareCurrent false.
            val curUrl = activeState?.currentUrl.orEmpty()
            val curTitle = activeState?.pageTitle.orEmpty()
            val canShareCurrent = curUrl.isNotBlank() && !curUrl.startsWith("about:") &&
                !curUrl.startsWith("data:") && !curUrl.startsWith("file:")
            // Both messages are resolved here because stringResource must be called during
            // composition. It cannot be called inside the click lambda that uses them.
            val shareUnsupportedMsg = stringResource(R.string.add_to_home_unsupported)
            val shareAddMsg = stringResource(R.string.add_to_home_added)

            // Each callback is wrapped in remember with the values it captures as keys. This keeps
            // the lambda the same object across recompositions and rebuilds it when a captured
            // value changes. isDesktopSite reads false when there is no active tab or the map has
            // no entry for it.
            BrowserMenu(
                expanded = menuOpen.value,
                canGoBack = activeState?.canGoBack == true,
                canGoForward = activeState?.canGoForward == true,
                isBookmarked = isBookmarked.value,
                isVpnConnected = isVpnConnected,
                isVpnLoading = vpnState.value is VpnState.Connecting,
                vpnStats = vpnStats.value,
                isDesktopSite = activeTab.value?.let { desktopSiteByTab[it.id] == true } ?: false,
                canShare = canShareCurrent,
                onDismiss =                 remember { { menuOpen.value = false } },
                onBack =                    remember(activeState) { { activeState?.goBack() } },
                onForward =                 remember(activeState) { { activeState?.goForward() } },
                onReload =                  remember(activeState) { { activeState?.reload() } },
                onBookmark =                remember(activeState, vm) {
                    { activeState?.currentUrl?.takeIf { it.isNotBlank() }?.let { url ->
                            vm.toggleBookmark(url, activeState?.pageTitle.orEmpty()) } }
                },
                onNewTab =                  remember(vm) { { vm.openNewTab() } },
                onNewIncognitoTab =         remember(vm) { { vm.openIncognitoTab() } },
                onOpenBookmarks =           onOpenBookmarks,
                onOpenHistory =             onOpenHistory,
                onClearData =               remember { { showClearDataConfirm.value = true } },
                onOpenNotifications =       onOpenNotifications,
                onOpenImport =              onOpenImport,
                onOpenDownloads =           onOpenDownloads,
                onShare =                   remember(context, curUrl, curTitle) {
                    { shareCurrentPage(context, curUrl, curTitle) } },
                onAddToHome =               remember(context, curUrl, curTitle, shareAddMsg, shareUnsupportedMsg) {
                    {
                        // addUrlToHomeScreen reports success as a Boolean. The matching message
                        // goes into pendingMessage, which the caller owns and displays.
                        val ok = addUrlToHomeScreen(context, curUrl, curTitle)
                        pendingMessage.value = if (ok) shareAddMsg else shareUnsupportedMsg
                    }
                },
                onOpenSettings =            onOpenSettings,
                onVpnToggle =               remember(vpnState, vpnController, context, noNetworkMsg, configStore, noConfigMsg, onOpenImport, prepareLauncher) {
                    // The toggle action gets pendingMessage, the no-network and no-config messages
                    // and onOpenImport. This lets it report problems or route to import itself.
                    // prepareLauncher is passed so the action can start an Intent and receive its
                    // result through the caller's launcher.
                    VpnToggleAction(vpnController, context, noNetworkMsg, configStore, prepareLauncher, vpnState, pendingMessage, noConfigMsg, onOpenImport)
                },
                onFindInPage =              remember { { findInPageOpen.value = true } },
                onToggleDesktopSite =       remember(activeTab, activeRuntime) { toggle@{
                    // Without an active tab or runtime the toggle does nothing and the stored
                    // mode stays unchanged.
                    val tab = activeTab.value ?: return@toggle
                    // The desktop toggle needs the runtime's WebView. Without one, the stored mode
                    // stays unchanged.
                    val rt = activeRuntime ?: return@toggle
                    val wv = rt.webView
                    // A tab with no entry counts as mobile mode, so the first toggle stores true.
                    val current = desktopSiteByTab[tab.id] ?: false
                    // The new mode is written to the shared per-tab map first. This lets the
                    // menu's isDesktopSite flag follow it on the next recomposition.
                    desktopSiteByTab[tab.id] = !current
                    // The mode is applied to the WebView before the reload below, so the reloaded
                    // page is requested with the new setting.
                    applyDesktopSiteMode(wv, !current)
                    // Reload so the site re-evaluates the UA.
                    wv.reload()
                } },
                onEnterPip =                remember(context) {
                    { enterPipMode(context as Activity) }
                },
            )
        }
    }
}
