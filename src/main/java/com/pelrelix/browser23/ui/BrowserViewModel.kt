package com.pelrelix.browser23.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrelix.browser23.App
import com.pelrelix.browser23.data.ai.AiChatApi
import com.pelrelix.browser23.data.consent.DeviceIdPrefs
import com.pelrelix.browser23.data.consent.TelemetryConsent
import com.pelrelix.browser23.data.db.BookmarkEntity
import com.pelrelix.browser23.data.db.HistoryEntity
import com.pelrelix.browser23.data.db.MostVisitedItem
import com.pelrelix.browser23.data.db.ReceivedNotificationEntity
import com.pelrelix.browser23.data.db.TabEntity
import com.pelrelix.browser23.data.promo.Promo
import com.pelrelix.browser23.data.promo.PromoRepository
import com.pelrelix.browser23.data.push.AiPushBus
import com.pelrelix.browser23.data.push.BrowseTelemetry
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Holds the browser state: tabs, bookmarks, history, promos, received
 * notifications and the AI chat. Tabs, bookmarks and history are persisted
 * in Room; thumbnails, tab relations and the AI conversation live in memory.
 */
class BrowserViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * app must be App, otherwise construction throws ClassCastException.
     */
    private val db = (app as App).database
    private val tabDao = db.tabDao()
    private val bookmarkDao = db.bookmarkDao()
    internal val historyDao = db.historyDao()
    private val receivedNotifDao = db.receivedNotificationDao()
    private val promoRepo = (app as App).promoRepository
    private val platformsRepo = (app as App).platformsRepository
    private val consent = TelemetryConsent.get(app)
    private val deviceIdPrefs = DeviceIdPrefs(app)

    /**
     * Platforms list. Filled from the local snapshot first, then replaced by
     * the remote list when that one is non-empty; a failed or empty remote
     * fetch leaves the local list in place.
     */
    private val _platforms = MutableStateFlow<List<com.pelrelix.browser23.data.platform.Platform>>(emptyList())
    val platforms: StateFlow<List<com.pelrelix.browser23.data.platform.Platform>> = _platforms.asStateFlow()

    // ── Minor Promo ───────────────────────────────────────────────────────
    // Promo actively on screen — null = nothing showing.
    private val _activePromo = MutableStateFlow<Promo?>(null)
    val activePromo: StateFlow<Promo?> = _activePromo.asStateFlow()

    /**
     * IDs dismissed or clicked — in-memory only, not persisted. A dismissed
     * id is released again 3 minutes after the dismiss.
     */
    private val dismissedPromoIds = mutableSetOf<String>()

    private var promoCache: List<Promo> = emptyList()

    // ── Received Notifications ────────────────────────────────────────────────
    // 持久化推送通知歷史
    val notifications: StateFlow<List<ReceivedNotificationEntity>> =
        receivedNotifDao.observeRecent()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 每當有新推送到達時發出此 flow, 供 UI 顯示彈窗
    internal val _newNotifications = kotlinx.coroutines.flow.MutableSharedFlow<
        ReceivedNotificationEntity>(extraBufferCapacity = 4)
    val newNotifications: kotlinx.coroutines.flow.SharedFlow<ReceivedNotificationEntity> =
        _newNotifications.asSharedFlow()

    fun markNotificationRead(id: Long) {
        viewModelScope.launch {
            receivedNotifDao.markRead(id, System.currentTimeMillis())
        }
    }

    fun deleteNotification(id: Long) {
        viewModelScope.launch { receivedNotifDao.deleteById(id) }
    }

    fun clearAllNotifications() {
        viewModelScope.launch { receivedNotifDao.deleteAll() }
    }

    /**
     * One-shot URL load request for the UI. Cleared again through
     * [consumePendingLoad].
     */
    private val _pendingLoad = MutableStateFlow<PendingLoadRequest?>(null)
    val pendingLoad: StateFlow<PendingLoadRequest?> = _pendingLoad.asStateFlow()

    /** All tabs, collected eagerly. */
    val tabs: StateFlow<List<TabEntity>> = tabDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Currently focused tab id; null on first launch before seeding. */
    private val _activeTabId = MutableStateFlow<Long?>(null)
    val activeTabId: StateFlow<Long?> = _activeTabId.asStateFlow()

    val bookmarks: StateFlow<List<BookmarkEntity>> = bookmarkDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Most-recent-first visits for the 歷史 tab. */
    val recentHistory: StateFlow<List<HistoryEntity>> = historyDao.observeRecent()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 常用頁面: the 8 most-visited URLs from the last 30 days. */
    val mostVisited: StateFlow<List<MostVisitedItem>> = historyDao
        .observeMostVisited(since = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000, limit = 8)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The actual TabEntity for the focused tab — UI reads URL/title/incognito from here. */
    val activeTab: StateFlow<TabEntity?> = combine(tabs, activeTabId) { list, id ->
        list.firstOrNull { it.id == id } ?: list.firstOrNull { it.isActive } ?: list.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Reflects whether the active tab's URL is currently bookmarked. Combines
     * the live tab entity with the bookmark list, so changes from elsewhere
     * update it too.
     */
    val isCurrentBookmarked: StateFlow<Boolean> = combine(activeTab, bookmarks) { tab, list ->
        val url = tab?.url ?: return@combine false
        // about: pages and blank URLs never count as bookmarked, even if a bookmark for them
        // exists.
        if (url.startsWith("about:") || url.isBlank()) return@combine false
        list.any { it.url == url }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        // Restore tabs from the previous session. If empty, seed with one
        // fresh new-tab page so the UI never has to render zero tabs.
        viewModelScope.launch { restoreOrSeed() }

        // Each AiPushBus event triggers an immediate one-shot chat poll.
        viewModelScope.launch {
            AiPushBus.events.collect {
                pokeAiPoll()
            }
        }

        // Load promos: remote within 1.5 s, otherwise the local copy.
        viewModelScope.launch {
            // On timeout the fetch is cancelled and null is returned.
            val remote = kotlinx.coroutines.withTimeoutOrNull(1_500L) {
                promoRepo.fetchRemote()
            }
            // An empty remote list also falls back to the local copy.
            promoCache = if (!remote.isNullOrEmpty()) remote else promoRepo.fetchLocal()
            tryShowPromo()
        }

        viewModelScope.launch {
            // 1) Asset snapshot (offline-friendly).
            _platforms.value = platformsRepo.fetchLocal()

            // 2) Live update — failure leaves the asset list in place.
            val remote = platformsRepo.fetchRemote()
            // An empty remote list is treated as a failure and keeps the local list.
            if (remote.isNotEmpty()) {
                _platforms.value = remote
            }
        }

        // 監控通知歷史, 收到新通知 (receivedAt >= appOpenTime && 未讀) 時發出彈窗事件.
        // 用 appOpenTime 過濾, 避免冷啟動時把既有未讀通知重複彈出.
        viewModelScope.launch {
            // Captured once when this collector starts. Unread rows stored before that never pop.
            val appOpenTime = System.currentTimeMillis()
            // observeRecent re-emits the whole list on every change. add() returns false for an id
            // already shown, so each notification pops at most once per session.
            val shownIds = mutableSetOf<Long>()           // 本次 session 已彈窗的通知 id
            receivedNotifDao.observeRecent().collect { list ->
                list.forEach { entity ->
                    if (entity.readAt == null
                        && entity.receivedAt >= appOpenTime
                        && shownIds.add(entity.id)      // 只彈一次
                    ) {
                        // With no collector the entity is dropped, because there is no replay.
                        // With a slow collector, emit suspends once 4 are buffered, which holds up
                        // this loop.
                        _newNotifications.emit(entity)
                    }
                }
            }
        }
    }

    /**
     * Activates the previously active tab (or the first one); when there
     * are no tabs, inserts a fresh new-tab page and activates it.
     */
    private suspend fun restoreOrSeed() {
        val existing = tabDao.getAll()
        if (existing.isNotEmpty()) {
            _activeTabId.value = (existing.firstOrNull { it.isActive } ?: existing.first()).id
            return
        }
        val id = tabDao.insert(
            TabEntity(
                url = "about:newtab",
                title = "",
                position = 0,
                isActive = true,
                updatedAt = System.currentTimeMillis(),
            )
        )
        _activeTabId.value = id
    }

    // ── In-memory tab preview thumbnails ──────────────────────────────────
    // Bitmaps are kept in a process-lifetime map keyed on tabId; dropped when
    // the tab closes and recycled when replaced. The version counter ticks on
    // each update so observers can redraw the thumbnails.
    private val tabThumbnails = mutableMapOf<Long, android.graphics.Bitmap>()
    private val _thumbnailVersion = kotlinx.coroutines.flow.MutableStateFlow(0)
    val thumbnailVersion: StateFlow<Int> = _thumbnailVersion.asStateFlow()

    /**
     * Conversation shown in the AI tab. Assistant messages carry the
     * server-assigned `serverId` so polled messages that were already
     * appended are not added twice. Not persisted.
     */
    data class AiMessage(
        val role: String, // "user" | "assistant"
        val content: String,
        val ts: Long = System.currentTimeMillis(),
        /** Server-assigned message id. Null for user-typed messages. */
        val serverId: Long? = null,
    )
    private val _aiMessages = kotlinx.coroutines.flow.MutableStateFlow<List<AiMessage>>(emptyList())
    val aiMessages: StateFlow<List<AiMessage>> = _aiMessages.asStateFlow()

    /** True while a send is in flight. */
    private val _aiSending = kotlinx.coroutines.flow.MutableStateFlow(false)
    val aiSending: StateFlow<Boolean> = _aiSending.asStateFlow()

    /**
     * Last AI error message. Cleared when a new message is sent, on explicit
     * dismiss, or when the conversation is cleared.
     */
    private val _aiError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val aiError: StateFlow<String?> = _aiError.asStateFlow()

    /** Conversation id assigned by the chat backend. */
    private var aiConversationId: String? = null

    /** Last server message id already seen — passed to the poll so the
     *  backend only returns newer rows. */
    private var aiLastSeenMsgId: Long = 0L

    /** Counts clears, so that a send or poll still in flight at a clear drops its late result. */
    private var aiClears = 0

    /** "ai", "human" or "closed". */
    private val _aiState = kotlinx.coroutines.flow.MutableStateFlow("ai")
    val aiState: StateFlow<String> = _aiState.asStateFlow()

    /** Set when the backend suggests handing the chat over to a human. */
    private val _aiSuggestHandover = kotlinx.coroutines.flow.MutableStateFlow(false)
    val aiSuggestHandover: StateFlow<Boolean> = _aiSuggestHandover.asStateFlow()

    /** True while a speech-to-text upload is in flight. */
    private val _aiSttBusy = kotlinx.coroutines.flow.MutableStateFlow(false)
    val aiSttBusy: StateFlow<Boolean> = _aiSttBusy.asStateFlow()

    /**
     * Polling loop job for AI chat. Started after a successful send; polls
     * every 4 s in human mode and every 10 s otherwise, until the
     * conversation is cleared or closed.
     */
    private var aiPollJob: kotlinx.coroutines.Job? = null

    /**
     * One-shot poll outside the loop. No-op while no conversation is open.
     */
    fun pokeAiPoll() {
        if (aiConversationId == null) return
        viewModelScope.launch(Dispatchers.IO) {
            pollAiOnce()
        }
    }

    /** One poll at a time, so that the loop and a one-shot poll never both append a message. */
    private val aiPollLock = Mutex()

    /** Run one poll iteration. Returns true if the loop should continue. */
    private suspend fun pollAiOnce(): Boolean {
        return aiPollLock.withLock {
        val cid = aiConversationId ?: return false
        val clears = aiClears
        when (val r = AiChatApi.poll("https://ai-browser.example/api", cid, aiLastSeenMsgId)) {
            is AiChatApi.PollResult.Ok -> {
                // A chat cleared while this poll was in flight takes nothing from it.
                if (clears != aiClears) return false
                // Only a changed state is written. Reporting "closed" ends the loop because the
                // caller stops when this returns false.
                if (r.state != _aiState.value) {
                    _aiState.value = r.state
                    if (r.state == "closed") return false
                }
                _aiSuggestHandover.value = r.suggestHandover
                // User-role rows are skipped — the user bubble was already
                // appended locally in sendAiMessage.
                for (m in r.newMessages) {
                    // The cursor moves before the user-role skip, so user rows also advance it and
                    // are not fetched again. Rows 7 (user) and 8 (assistant) leave the cursor at
                    // 8.
                    if (m.id > aiLastSeenMsgId) aiLastSeenMsgId = m.id
                    if (m.role == "user") continue
                    // Dedupe by server-assigned id, which is unique per row.
                    val seen = _aiMessages.value.any { it.serverId == m.id }
                    if (!seen) {
                        _aiMessages.update { it + AiMessage(
                            role = m.role,
                            content = m.content,
                            ts = m.createdAt * 1000,
                            serverId = m.id,
                        ) }
                    }
                }
                return true
            }
            is AiChatApi.PollResult.Error -> return true // ignore transient, keep polling
        }
        }
    }

    private fun stopAiPolling() {
        aiPollJob?.cancel()
        aiPollJob = null
    }

    /**
     * Resets the local chat state and stops polling. When a conversation id
     * existed, the backend is told to close it in the background; the local
     * UI is cleared either way.
     */
    fun clearAiConversation() {
        // Captured before the reset, so the close call uses the old id.
        val cid = aiConversationId
        // Reset UI synchronously so the button press feels immediate.
        _aiMessages.value = emptyList()
        _aiError.value = null
        _aiState.value = "ai"
        _aiSuggestHandover.value = false
        aiConversationId = null
        aiLastSeenMsgId = 0L
        aiClears++
        stopAiPolling()
        if (!cid.isNullOrBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                AiChatApi.clear("https://ai-browser.example/api", cid)
            }
        }
    }

    /**
     * Uploads the recorded audio for server-side transcription. [onResult]
     * receives `null` on success and an error message on failure. The audio
     * file is deleted once the upload finishes.
     */
    fun transcribeAudio(audio: File, onResult: (String?) -> Unit) {
        _aiSttBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val deviceId = deviceIdPrefs.deviceId ?: ""
                val result = AiChatApi.sttPush(
                    baseUrl = "https://ai-browser.example/api",
                    deviceId = deviceId,
                    platform = "1",
                    audioFile = audio,
                )
                when (result) {
                    is AiChatApi.SttResult.Ok -> {
                        // Poll right away so the transcript shows up.
                        if (aiConversationId != null) {
                            pollAiOnce()
                        }
                        // onResult runs on Dispatchers.IO, in both branches. Callers must switch
                        // threads before touching UI.
                        onResult(null)
                    }
                    is AiChatApi.SttResult.Error -> {
                        _aiError.value = result.message
                        onResult(result.message)
                    }
                }
            } finally {
                // Runs on error and cancellation too, so the audio file never outlives the upload
                // attempt.
                audio.delete()
                _aiSttBusy.value = false
            }
        }
    }

    /**
     * Called when a tab's URL or title changes. Persists into Room so the
     * tab list survives process death.
     */
    fun updateTabState(id: Long, url: String, title: String) {
        viewModelScope.launch {
            // If the tab was closed in the meantime, nothing is written.
            val current = tabDao.getAll().firstOrNull { it.id == id } ?: return@launch
            tabDao.update(current.copy(
                url = url,
                title = title,
                updatedAt = System.currentTimeMillis(),
            ))
        }
    }

    /**
     * Opens and activates a new tab. `parent` records the tab it was opened
     * from (see [parentOf]); null skips the relation.
     */
    fun openNewTab(
        url: String = "about:newtab",
        isIncognito: Boolean = false,
        parent: Long? = null,
    ) {
        viewModelScope.launch {
            val all = tabDao.getAll()
            // Cleared before the insert so at most one row is active. all is read first; with 3
            // tabs the new one gets position 3.
            tabDao.clearActive()
            val newId = tabDao.insert(
                TabEntity(
                    url = url,
                    title = "",
                    position = all.size,
                    isActive = true,
                    updatedAt = System.currentTimeMillis(),
                    isIncognito = isIncognito,
                )
            )
            _activeTabId.value = newId
            pushActivation(newId)
            // The relation needs the new id, so it is recorded after the insert.
            if (parent != null) tabParent[newId] = parent

            // 每次開新 tab 就嘗試看看有沒有該顯示的 promo
            tryShowPromo()
        }
    }

    /** Opens a new incognito tab. */
    fun openIncognitoTab() = openNewTab("about:newtab", isIncognito = true)

    // ── Minor Promo logic ─────────────────────────────────────────────────

    /**
     * Shows the first cached promo that isn't dismissed, unless one is
     * already showing.
     */
    private fun tryShowPromo() {
        // Only one promo shows at a time. The next chance comes on a new tab or when a dismiss
        // timer ends.
        if (_activePromo.value != null) return // already showing

        val pool = promoCache.filter { it.id !in dismissedPromoIds }
        val pick = pool.firstOrNull() 
        _activePromo.value = pick

        if (pick != null) reportPromoEvent(pick.id, PromoRepository.Event.IMPRESSION)
    }

    /** 用戶點 CTA — 標記已看並載入連結. */
    fun onPromoClicked() {
        val p = _activePromo.value ?: return
        // Only the dismiss timer removes ids, so a clicked promo never shows again while this
        // ViewModel lives.
        dismissedPromoIds.add(p.id)
        _activePromo.value = null
        // Load the promo link
        requestLoad(p.linkUrl)
        reportPromoEvent(p.id, PromoRepository.Event.CLICK)
    }

    /**
     * 使用者關閉 dialog — 這張 3 分鐘內不再顯示, 之後重新挑選.
     */
    fun onPromoDismissed() {
        val p = _activePromo.value ?: return
        dismissedPromoIds.add(p.id) // Hidden until the timer below releases it
        _activePromo.value = null
        reportPromoEvent(p.id, PromoRepository.Event.DISMISS)
        
        // 180 秒 (3 分鐘) 後自動進入下一輪
        viewModelScope.launch {
            // 180_000 ms is 3 min. The job dies with viewModelScope, and the id then stays
            // dismissed.
            delay(180_000)
            dismissedPromoIds.remove(p.id) // Remove current one
            // If another promo is showing by then, this returns early, and the released one waits
            // for the next trigger.
            tryShowPromo() // Re-evaluate, can redisplay if pool not exhausted
        }
    }

    private fun reportPromoEvent(promoId: String, event: PromoRepository.Event) {
        // Consent is checked when each event is reported, not when the promo was shown.
        if (!consent.allowed) return
        viewModelScope.launch {
            promoRepo.report(promoId, event)
        }
    }

    fun activateTab(id: Long) {
        viewModelScope.launch {
            tabDao.clearActive()
            tabDao.markActive(id)
            _activeTabId.value = id
            pushActivation(id)
        }
    }

    /** One close at a time, so that closing every tab at once leaves exactly one fresh tab. */
    private val closeTabLock = Mutex()

    fun closeTab(id: Long) {
        viewModelScope.launch { closeTabLock.withLock {
            val all = tabDao.getAll()
            // Read before the delete, because the row is gone afterwards.
            val wasActive = all.firstOrNull { it.id == id }?.isActive == true

            tabDao.deleteById(id)
            // A recycled bitmap must not be drawn, so callers must not keep a thumbnail from
            // getThumbnail after its tab closes.
            tabThumbnails.remove(id)?.recycle()
            tabPrevUrl.remove(id)
            tabActivationHistory.remove(id)
            tabParent.remove(id)
            // Children of the closed tab lose their relation, and parentOf returns null for them.
            tabParent.entries.removeAll { it.value == id } // 以此 tab 為 parent 的關聯也要清除

            val remaining = tabDao.getAll()
            if (remaining.isEmpty()) {
                // Always keep at least one tab alive — fresh new tab page.
                openNewTab()
                return@launch
            }

            // Closing a background tab leaves focus where it is.
            if (!wasActive) return@launch

            // Activate: prefer the most-recently-used remaining tab.
            val nextId = tabActivationHistory.lastOrNull { it in remaining.map { t -> t.id } }
                ?: remaining.lastOrNull { it.id < id }?.id
                ?: remaining.firstOrNull { it.id > id }?.id
                ?: remaining.first().id
            // The deleted tab was the active one, so clearActive is not needed before marking the
            // next one.
            tabDao.markActive(nextId)
            _activeTabId.value = nextId
            pushActivation(nextId)
        } }
    }

    /**
     * Stores a captured thumbnail for the tab. Recycles the previous bitmap
     * (if any).
     */
    fun setThumbnail(tabId: Long, bitmap: android.graphics.Bitmap) {
        // put() returns the previous bitmap, which is recycled at once. Any holder of the old
        // bitmap must stop using it.
        tabThumbnails.put(tabId, bitmap)?.recycle()
        // The map is not observable; bumping this value is the only change signal for thumbnails.
        _thumbnailVersion.value = _thumbnailVersion.value + 1
    }

    /** Returns a previously-captured thumbnail or null if none has been taken. */
    fun getThumbnail(tabId: Long): android.graphics.Bitmap? = tabThumbnails[tabId]

    /**
     * Sends the user's message to the chat backend. The user's message is
     * appended to _aiMessages right away; the result is applied when the
     * request returns.
     */
    fun sendAiMessage(platformId: String, currentUrl: String?, userText: String) {
        // Blank input is dropped. The trimmed text is both shown and sent.
        if (userText.isBlank()) return
        val trimmed = userText.trim()
        _aiMessages.update { it + AiMessage(role = "user", content = trimmed) }
        _aiError.value = null
        _aiSending.value = true
        val clears = aiClears
        viewModelScope.launch(Dispatchers.IO) {
            val deviceId = deviceIdPrefs.deviceId ?: ""
            when (val r = AiChatApi.send(
                "https://ai-browser.example/api",
                deviceId,
                platformId,
                aiConversationId,
                trimmed,
                currentUrl,
            ).takeIf { clears == aiClears }) {
                is AiChatApi.ChatResult.Ai -> {
                    aiConversationId = r.conversationId
                    // maxOf keeps the cursor from moving backwards if the send returns an id older
                    // than one a poll has already seen.
                    aiLastSeenMsgId = maxOf(aiLastSeenMsgId, r.assistantMessageId)
                    _aiState.value = "ai"
                    _aiSuggestHandover.value = r.suggestHandover
                    _aiMessages.update { it + AiMessage(
                        role = "assistant",
                        content = r.reply,
                        serverId = r.assistantMessageId,
                    ) }
                    // Start polling; no-op if the loop is already running.
                    ensureAiPollingStarted()
                }
                is AiChatApi.ChatResult.HumanMode -> {
                    aiConversationId = r.conversationId
                    // In human mode the user's own row id moves the cursor, so the next poll skips
                    // it.
                    aiLastSeenMsgId = maxOf(aiLastSeenMsgId, r.userMessageId)
                    _aiState.value = "human"
                    _aiSuggestHandover.value = r.suggestHandover
                    ensureAiPollingStarted()
                }
                is AiChatApi.ChatResult.Closed -> {
                    // A null id makes the next send open a new conversation, since the send passes
                    // aiConversationId through.
                    aiConversationId = null
                    _aiState.value = "closed"
                    _aiError.value = "對話已結案,請清除後重新開始"
                    stopAiPolling()
                }
                is AiChatApi.ChatResult.Error -> _aiError.value = r.message
                null -> {} // the chat was cleared meanwhile: its late result is dropped
            }
            // Cleared for every result branch, including Closed, Error and a dropped result.
            _aiSending.value = false
        }
    }

    fun ensureAiPollingStarted() {
        if (aiConversationId == null) return
        // Don't double-start.
        if (aiPollJob?.isActive == true) return
        aiPollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // 4 s while a human agent handles the chat, 10 s otherwise.
                kotlinx.coroutines.delay(if (_aiState.value == "human") 4_000L else 10_000L)
                // clearAiConversation nulls the id; this ends the loop even if the cancel arrives
                // after the delay.
                if (aiConversationId == null) break
                if (!pollAiOnce()) break
            }
        }
    }

    fun dismissAiError() { _aiError.value = null }

    /**
     * Adds a bookmark for [url], or removes it if it already exists.
     */
    fun toggleBookmark(url: String, title: String) {
        viewModelScope.launch {
            val existing = bookmarkDao.findByUrl(url)
            if (existing == null) {
                bookmarkDao.insert(
                    BookmarkEntity(url = url, title = title, folder = null, createdAt = System.currentTimeMillis())
                )
            } else {
                bookmarkDao.deleteByUrl(url)
            }
        }
    }

    fun deleteBookmark(id: Long) {
        viewModelScope.launch { bookmarkDao.deleteById(id) }
    }

    /**
     * Requests a URL load. Newer requests overwrite older ones — if two are
     * fired before the observer collects, only the last URL gets loaded.
     */
    fun requestLoad(url: String) {
        // The nanoTime id makes two requests for the same URL unequal. StateFlow skips equal
        // values, so a repeated URL still re-emits.
        _pendingLoad.value = PendingLoadRequest(url)
    }

    /** Clears the pending load request once it has been handled. */
    fun consumePendingLoad() {
        _pendingLoad.value = null
    }

    /**
     * Keep an in-memory ordering of recent tab selections so closing tabs
     * jumps back to MRU rather than positional neighbor-right-then-left.
     */
    private val tabActivationHistory = mutableListOf<Long>()
    private val tabParent = mutableMapOf<Long, Long>()

    /**
     * Last URL per tab, kept in memory only. Its host is reported as the
     * referrer of the tab's next visit.
     */
    private val tabPrevUrl = mutableMapOf<Long, String>()

    /**
     * Null when the tab was opened without a parent or its parent has closed.
     */
    fun parentOf(tabId: Long): Long? = tabParent[tabId]

    private fun pushActivation(tabId: Long) {
        // Removing first moves a re-selected tab to the end without duplicates.
        tabActivationHistory.remove(tabId)
        tabActivationHistory.add(tabId)
        // Cap to avoid unbounded growth in long sessions.
        while (tabActivationHistory.size > 64) tabActivationHistory.removeAt(0)
    }

    /**
     * Records a navigation into the local history table and, with telemetry
     * consent and a device id, reports it to the backend together with the
     * host of the tab's previous URL as referrer.
     *
     * Incognito visits and URLs rejected by [shouldRecord] are not recorded.
     */
    fun recordVisit(
        url: String,
        title: String,
        isIncognito: Boolean = false,
        tabId: Long? = null,
    ) {
        // Incognito visits still update the tab's previous URL so repeat and referrer tracking
        // stay current on that tab.
        if (isIncognito) {
            android.util.Log.d(TELEMETRY_TAG, "skip: incognito tab")
            // Keep the tab's previous URL current; nothing else is stored.
            if (tabId != null) tabPrevUrl[tabId] = url
            return
        }
        if (!shouldRecord(url)) {
            android.util.Log.d(TELEMETRY_TAG, "skip: shouldRecord=false url=$url")
            return
        }

        // Referrer = host of the previous URL on this same tab.
        val prev = tabId?.let { tabPrevUrl[it] }
        val referrerHost: String? = prev?.let { hostOf(it) }
        // Same URL emitted again on the same tab.
        val isSameUrlReemit = tabId != null && prev == url
        // Updated after prev is read, so the referrer is the URL before this one.
        if (tabId != null) tabPrevUrl[tabId] = url

        val now = System.currentTimeMillis()
        viewModelScope.launch {
            if (!isSameUrlReemit) {
                historyDao.insert(HistoryEntity(url = url, title = title, visitedAt = now))
            }
        }

        if (!consent.allowed) {
            android.util.Log.i(
                TELEMETRY_TAG,
                "skip: consent not granted (state=${consent.state.value})",
            )
            return
        }
        // History has already been written at this point; only the report is skipped.
        val deviceId = deviceIdPrefs.deviceId ?: run {
            android.util.Log.w(TELEMETRY_TAG, "skip: deviceId is null — auto-enroll never succeeded")
            return
        }

        android.util.Log.i(
            TELEMETRY_TAG,
            "send: device=${deviceId.take(8)}… url=$url ref=$referrerHost",
        )
        // Fire-and-forget telemetry.
        viewModelScope.launch(Dispatchers.IO) {
            BrowseTelemetry.report(
                baseUrl = "https://ai-browser.example/api",
                deviceId = deviceId,
                url = url,
                title = title,
                referrerHost = referrerHost,
            )
        }
    }

    /** Lower-cased host of [url], or null when it can't be parsed or is blank. */
    private fun hostOf(url: String): String? {
        // URI() throws on illegal characters, which becomes null here. Opaque URIs such as
        // "mailto:x" have a null host.
        val host = runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull()
        return if (host != null && host.isNotBlank()) host else null
    }

    /**
     * URL-scheme gate. We deliberately skip:
     *  - blank URLs
     *  - about:* (WebView internal pages — about:blank, about:newtab, etc.)
     *  - data:*  (inline content, not a real navigation target)
     *  - file:*  (local-file origins)
     */
    private fun shouldRecord(url: String): Boolean {
        if (url.isBlank()) return false
        if (url.startsWith("about:")) return false
        if (url.startsWith("data:")) return false
        if (url.startsWith("file:")) return false
        return true
    }

    fun deleteHistory(id: Long) {
        viewModelScope.launch { historyDao.deleteById(id) }
    }

    fun clearAllHistory() {
        viewModelScope.launch { historyDao.deleteAll() }
    }

    /**
     * Wipes browsing data in one shot:
     *   • history (Room)
     *   • cookies (CookieManager.removeAllCookies)
     *   • localStorage / IndexedDB / WebStorage (WebStorage.deleteAllData)
     */
    fun clearAllBrowsingData() {
        // History deletion runs in a coroutine and may finish after this returns.
        clearAllHistory()
        // removeAllCookies is asynchronous; flush persists the cookie store.
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        android.webkit.CookieManager.getInstance().flush()
        android.webkit.WebStorage.getInstance().deleteAllData()
    }

    /**
     * Searches the whole history for [query]. Blank queries return an empty list.
     */
    suspend fun searchHistory(query: String): List<HistoryEntity> {
        if (query.isBlank()) return emptyList()
        // The query is trimmed before searching and matched anywhere in the URL or title.
        return historyDao.search("%" + query.trim() + "%")
    }

    /**
     * id exists only to make each request distinct; equality covers both fields.
     */
    data class PendingLoadRequest(val url: String, val id: Long = System.nanoTime())

    private companion object {
        const val TELEMETRY_TAG = "BrowseTelemetry"
    }
}
