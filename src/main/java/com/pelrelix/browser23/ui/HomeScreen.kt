/*
 * Hosts the whole browser home screen. It keeps one TabRuntime (a WebViewState plus its WebView)
 * per tab id in a remembered map, builds the active tab's runtime on demand, and destroys runtimes
 * whose tab has left the view model's list. Effects move queued loads into the active tab, keep
 * the URL bar text in step with the page, clear the refresh flag, show snackbar messages and pop
 * up new notifications. The body stacks the omnibox, new-tab page or load error over the
 * always-composed WebView, and adds the promo card, AI bubble and panel, SSL prompt and clear-data
 * dialog on top.
 */
package com.pelrelix.browser23.ui

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.pelrelix.browser23.MainActivity
import com.pelrelix.browser23.R
import com.pelrelix.browser23.data.db.ReceivedNotificationEntity
import com.pelrelix.browser23.data.db.TabEntity
import com.pelrelix.browser23.data.push.TelemetryJsInterface
import com.pelrelix.browser23.data.wireguard.WireGuardConfigStore
import com.pelrelix.browser23.vpn.VpnController
import com.pelrelix.browser23.vpn.VpnState

/**
 * This sentinel marks a fresh tab. It is never loaded into a WebView, and the URL bar shows it as
 * empty text.
 */
private const val NEW_TAB_URL = "about:newtab"

/**
 * The browser: top bar (URL bar, tabs, menu), the active tab's page or the new-tab page, and the
 * dialogs, promo card, notification popup and AI assistant over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vpnController: VpnController,
    vpnConfigStore: WireGuardConfigStore,
    onOpenImport: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenTabs: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenDownloads: () -> Unit,
    vm: BrowserViewModel,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val tabs = vm.tabs.collectAsState()
    val activeTab = vm.activeTab.collectAsState()
    val platforms = vm.platforms.collectAsState()
    val isBookmarked = vm.isCurrentBookmarked.collectAsState()
    val vpnState = vpnController.state.collectAsState()
    val vpnStats = vpnController.stats.collectAsState()
    val isVpnConnected = vpnState.value is VpnState.Connected
    val activePromo by vm.activePromo.collectAsState()
    val pendingLoad by vm.pendingLoad.collectAsState()

    val urlFocusRequester = remember { FocusRequester() }
    val urlBarValue = remember { mutableStateOf(TextFieldValue("")) }
    val urlBarFocused = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val showClearDataConfirm = remember { mutableStateOf(false) }
    val pendingMessage = remember { mutableStateOf<String?>(null) }
    val findInPageOpen = remember { mutableStateOf(false) }
    // Desktop-site choice per tab id. It is only handed to the top bar actions, which read and
    // change it.
    val desktopSiteByTab = remember { mutableStateMapOf<Long, Boolean>() }
    val isRefreshing = remember { mutableStateOf(false) }
    val aiPanelOpen = remember { mutableStateOf(false) }
    // Scrolling flips this flag. When it is false the top bar is hidden, unless the URL bar has
    // focus.
    var chromeVisible by remember { mutableStateOf(true) }
    var notificationPopup by remember { mutableStateOf<ReceivedNotificationEntity?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // Only a RESULT_OK reply asks MainActivity to auto-connect. Any other result, or a context
    // that is not a MainActivity, does nothing.
    val prepareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) (context as? MainActivity)?.tryAutoConnect()
    }
    // These strings are resolved during composition, since stringResource is composable. That lets
    // the top bar's click lambdas use them later.
    val noNetworkMsg = stringResource(R.string.vpn_no_network)
    val noConfigMsg = stringResource(R.string.vpn_no_config)

    // One WebView per tab, made when the tab first shows up and destroyed when it closes.
    val telemetry = remember { TelemetryJsInterface(context, "https://ai-browser.example/api") }
    // This is a plain HashMap, not snapshot state, so changing it never triggers recomposition.
    // Entries are added only by runtimeFor and removed only by the pruning effect below.
    val runtimes = remember { HashMap<Long, TabRuntime>() }
    // getOrPut builds a runtime only the first time a tab id is seen. Every callback captures the
    // tab as it was then, so for example isIncognito stays fixed for that WebView's whole life.
    fun runtimeFor(tab: TabEntity): TabRuntime = runtimes.getOrPut(tab.id) {
        val state = WebViewState()
        val webView = createSecureWebView(
            context = context,
            state = state,
            isIncognito = tab.isIncognito,
            onPageCommitted = { url, title ->
                vm.recordVisit(url, title, tab.isIncognito, tab.id)
                vm.updateTabState(tab.id, url, title)
            },
            onScrollDelta = { dy -> if (dy > 12) chromeVisible = false else if (dy < -12) chromeVisible = true },
            onNewWindow = { url, incognito -> vm.openNewTab(url, incognito, parent = tab.id) },
            isPlatformHost = { host -> vm.platforms.value.any { Uri.parse(it.url).host == host } },
            telemetryJsInterface = telemetry,
            onLongPress = { target ->
                when (target) {
                    is LongPressTarget.Link -> vm.openNewTab(target.href, tab.isIncognito, parent = tab.id)
                    is LongPressTarget.Image -> enqueueImageDownload(context, target.src)
                }
            },
        )
        // Only a real address is loaded when the runtime is created. A blank or sentinel URL
        // leaves the WebView empty so the new-tab page can show.
        if (tab.url != NEW_TAB_URL && tab.url.isNotBlank()) webView.loadUrl(tab.url)
        TabRuntime(state, webView)
    }
    val tab = activeTab.value
    // runtimeFor runs during composition, so switching to a tab builds its WebView on that same
    // frame.
    val activeRuntime = tab?.let { runtimeFor(it) }
    val activeState = activeRuntime?.state
    // Keyed on the tab list. Each change drops runtimes whose id is no longer in the list and
    // destroys their WebViews.
    LaunchedEffect(tabs.value) {
        val alive = tabs.value.map { it.id }.toSet()
        runtimes.keys.filter { it !in alive }.forEach { id -> runtimes.remove(id)?.webView?.destroy() }
    }

    // A load asked for elsewhere (promo, bookmark, history, push link) goes to the active tab.
    LaunchedEffect(pendingLoad, activeState) {
        // Either early return leaves the request queued. Because activeState is a key, the effect
        // runs again and delivers the request once a tab exists. The request is consumed only
        // after loadUrl has been called.
        val req = pendingLoad ?: return@LaunchedEffect
        val state = activeState ?: return@LaunchedEffect
        state.loadUrl(req.url)
        vm.consumePendingLoad()
    }
    // The bar shows the page's address while it is not being edited.
    LaunchedEffect(activeState?.currentUrl, tab?.id) {
        // While the user is editing, page navigation does not overwrite what they are typing.
        if (!urlBarFocused.value) {
            // The page's committed URL wins. Otherwise the stored tab URL is used, and the
            // sentinel falls through to null and becomes empty text.
            val url = activeState?.currentUrl ?: tab?.url?.takeIf { it != NEW_TAB_URL }
            urlBarValue.value = TextFieldValue(url.orEmpty())
        }
    }
    // The refresh flag is cleared whenever loading stops, and also when there is no tab, because
    // null is not true.
    LaunchedEffect(activeState?.isLoading) { if (activeState?.isLoading != true) isRefreshing.value = false }
    // Each message is shown once and then reset to null. Setting the same text again still shows
    // it, because the key passed through null in between.
    LaunchedEffect(pendingMessage.value) {
        pendingMessage.value?.let {
            snackbar.showSnackbar(it)
            pendingMessage.value = null
        }
    }
    // Keyed on vm, so the collection lasts as long as the screen. Each new notification replaces
    // any popup already showing.
    LaunchedEffect(vm) { vm.newNotifications.collect { notificationPopup = it } }
    // This reruns each time the panel opens or closes, and the previous run is cancelled.
    LaunchedEffect(aiPanelOpen.value) { ensureAiPollingWhenOpen(vm, aiPanelOpen) }

    // The action is used both as the back handler and after an omnibox suggestion is picked, so
    // both paths end editing the same way.
    val cancelOmniboxAction = CancelOmniboxAction(focusManager, activeState, urlBarFocused, urlBarValue)
    // The two back handlers are never enabled together: this one works only while editing, the
    // next only while not.
    BackHandler(enabled = urlBarFocused.value, onBack = cancelOmniboxAction)
    val parentTab = tab?.let { vm.parentOf(it.id) }
    // Back goes through page history first, then to the tab this one was opened from. With neither
    // available the handler is disabled, so system back takes over.
    BackHandler(enabled = !urlBarFocused.value && (activeState?.canGoBack == true || parentTab != null)) {
        if (activeState?.canGoBack == true) activeState.goBack() else if (parentTab != null) vm.activateTab(parentTab)
    }

    // The new-tab page shows only while the tab holds the sentinel and its WebView has committed
    // no URL. The first committed page hides it.
    val showNewTabPage = tab != null && tab.url == NEW_TAB_URL && activeState?.currentUrl == null
    // This falls back to the stored tab URL, which can be the sentinel.
    val currentUrl = activeState?.currentUrl ?: tab?.url
    // Only a change of page or of the platform list can change it, not every progress tick.
    val aiPlatform = remember(platforms.value, currentUrl) {
        val host = currentUrl?.let { Uri.parse(it).host }
        // A platform matches only if hasAi is set and its URL host equals the page host exactly,
        // so a subdomain does not match. An address with no host, such as the sentinel, matches
        // nothing.
        platforms.value.firstOrNull { it.hasAi && host != null && Uri.parse(it.url).host == host }
    }

    Scaffold(
        topBar = {
            if (chromeVisible || urlBarFocused.value) {
                TopAppBar(
                    title = {
                        UrlBarContent(isVpnConnected, activeState, focusManager, urlFocusRequester, urlBarValue, urlBarFocused)
                    },
                    actions = {
                        HomeScreenTopBarActions(
                            activeRuntime, activeTab, vm, onOpenTabs, tabs, activeState, isVpnConnected,
                            onOpenBookmarks, onOpenHistory, onOpenNotifications, onOpenImport, onOpenDownloads,
                            context, onOpenSettings, vpnState, vpnController, noNetworkMsg, vpnConfigStore, noConfigMsg,
                            prepareLauncher, menuOpen, isBookmarked, vpnStats, desktopSiteByTab, showClearDataConfirm,
                            pendingMessage, findInPageOpen,
                        )(this)
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (activeState?.isLoading == true) {
                // Progress is divided by 100, so the state's value is read as a percentage; for
                // example, 45 draws 0.45 of the bar.
                LinearProgressIndicator(progress = { activeState.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            // The find bar acts on the active runtime. With no tab, its buttons do nothing.
            if (findInPageOpen.value) FindInPageBar(activeRuntime) { findInPageOpen.value = false }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The tab's WebView stays composed; the new-tab page, the omnibox and the error cover it.
                EdgeSwipeBox(
                    onGoBack = { activeState?.goBack() },
                    onGoForward = { activeState?.goForward() },
                    canGoBack = activeState?.canGoBack == true,
                    canGoForward = activeState?.canGoForward == true,
                    modifier = Modifier.fillMaxSize(),
                ) { RefreshableWebView(activeRuntime, activeState, isRefreshing) }
                val error = activeState?.lastError
                val cover = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                // The order sets what covers the WebView: the omnibox beats the new-tab page,
                // which beats the error page. When none applies, the page itself shows.
                when {
                    urlBarFocused.value -> OmniboxOverlay(
                        query = urlBarValue.value.text,
                        vm = vm,
                        onSelect = { text ->
                            activeState?.loadUrl(Suggestion.PasteAndGo(text).url)
                            cancelOmniboxAction()
                        },
                        onFillQuery = { urlBarValue.value = TextFieldValue(it, TextRange(it.length)) },
                    )
                    showNewTabPage -> Box(cover) {
                        NewTabPageHost(platforms, activeTab, activeState, vm, isVpnConnected, urlFocusRequester, urlBarFocused)
                    }
                    error != null -> Column(
                        cover.padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("This page could not be loaded", style = MaterialTheme.typography.titleMedium)
                        Text(error.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // error can only be non-null when activeState is non-null, so Reload
                        // always has a state to act on.
                        Button(onClick = { activeState.reload() }) { Text("Reload") }
                    }
                }
                activePromo?.let { promo ->
                    Card(Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(promo.title, style = MaterialTheme.typography.titleSmall)
                                Text(promo.body, style = MaterialTheme.typography.bodySmall)
                                TextButton(onClick = { vm.onPromoClicked() }) { Text("Open") }
                            }
                            IconButton(onClick = { vm.onPromoDismissed() }) {
                                Icon(Icons.Filled.Close, contentDescription = "Dismiss promo")
                            }
                        }
                    }
                }
                // The bubble is hidden while the panel is open or the URL bar is being edited.
                if (aiPlatform != null && !aiPanelOpen.value && !urlBarFocused.value) {
                    AiAssistantBubble(onClick = { aiPanelOpen.value = true })
                }
            }
        }
    }

    // The panel needs both the flag and a matching platform. Leaving that site hides the panel
    // without clearing the flag, so coming back shows it again.
    if (aiPanelOpen.value && aiPlatform != null) {
        val messages by vm.aiMessages.collectAsState()
        val sending by vm.aiSending.collectAsState()
        val aiError by vm.aiError.collectAsState()
        val aiState by vm.aiState.collectAsState()
        val handover by vm.aiSuggestHandover.collectAsState()
        val sttBusy by vm.aiSttBusy.collectAsState()
        // The draft is remembered inside this branch, so it is lost whenever the panel leaves
        // composition.
        var input by remember { mutableStateOf("") }
        AiAssistantPanel(
            messages = messages,
            isSending = sending,
            error = aiError,
            platformName = aiPlatform.name,
            conversationState = aiState,
            suggestHandover = handover,
            sttBusy = sttBusy,
            inputText = input,
            onInputChange = { input = it },
            onSend = {
                vm.sendAiMessage(aiPlatform.id, currentUrl, it)
                input = ""
            },
            onAudioRecorded = { vm.transcribeAudio(it) { } },
            onClear = { vm.clearAiConversation() },
            onClose = { aiPanelOpen.value = false },
            onDismissError = { vm.dismissAiError() },
        )
    }

    // The dialog stays up as long as the active state holds a pending SSL error. Proceed or cancel
    // resolves it.
    activeState?.pendingSslError?.let { prompt ->
        SslErrorDialog(prompt, onProceed = { activeState.acceptSslError() }, onCancel = { activeState.rejectSslError() })
    }
    if (showClearDataConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearDataConfirm.value = false },
            title = { Text("Clear browsing data?") },
            text = { Text("History, cookies and site storage are deleted.") },
            confirmButton = { ClearAllDataButton(vm, showClearDataConfirm) },
            dismissButton = { DismissClearDataButton(showClearDataConfirm) },
        )
    }
    // Open marks the notification read and queues its link through requestLoad, the same path the
    // other screens use.
    notificationPopup?.let { n ->
        AlertDialog(
            onDismissRequest = { notificationPopup = null },
            title = { Text(n.title) },
            text = { Text(n.body) },
            confirmButton = {
                TextButton(onClick = {
                    vm.markNotificationRead(n.id)
                    vm.requestLoad(n.linkUrl)
                    notificationPopup = null
                }) { Text("Open") }
            },
            dismissButton = { TextButton(onClick = { notificationPopup = null }) { Text("Later") } },
        )
    }
}

@Composable
private fun FindInPageBar(runtime: TabRuntime?, onClose: () -> Unit) {
    // The query lives only while the bar is composed, so closing the bar resets it.
    var query by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                runtime?.webView?.findAllAsync(it)
            },
            singleLine = true,
            placeholder = { Text("Find in page") },
            modifier = Modifier.weight(1f),
        )
        // findNext(true) steps forward to the next highlighted match.
        IconButton(onClick = { runtime?.webView?.findNext(true) }) { Icon(Icons.Filled.KeyboardArrowDown, "Next match") }
        IconButton(onClick = {
            runtime?.webView?.clearMatches()
            onClose()
        }) { Icon(Icons.Filled.Close, "Close find") }
    }
}
