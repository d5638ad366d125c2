package com.pelrelix.browser23.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives a userspace WireGuard tunnel through [GoBackend] and publishes its
 * connection state and traffic statistics as state flows.
 *
 * The tunnel can only be brought up once [VpnService.prepare] has returned
 * null, i.e. the user has granted VPN consent.
 */
class VpnController(private val appContext: Context) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate updates
     * the state on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * GoBackend is created only on the first connect or disconnect.
     */
    private val backend: Backend by lazy { GoBackend(appContext) }

    /**
     * This object reads _state, which is declared later, so the backend must only call
     * onStateChange after construction finishes.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            // Mirror the backend state into our state flow: UP -> Connected,
            // DOWN -> Idle, TOGGLE keeps the current state.
            _state.value = when (newState) {
                Tunnel.State.UP -> VpnState.Connected
                Tunnel.State.DOWN -> VpnState.Idle
                Tunnel.State.TOGGLE -> _state.value
            }
        }
    }

    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private val trafficStore = VpnTrafficStore(appContext)

    private val _stats = MutableStateFlow(
        VpnStats(
            sessionRxBytes = 0,
            sessionTxBytes = 0,
            cumulativeRxBytes = trafficStore.cumulativeRx(),
            cumulativeTxBytes = trafficStore.cumulativeTx(),
            sinceEpochMs = trafficStore.sinceEpochMs(),
        )
    )
    val stats: StateFlow<VpnStats> = _stats.asStateFlow()

    fun clearCumulativeTraffic() {
        trafficStore.clearCumulative()
        // Observers see the cleared totals now; rx and tx also read zero until the next poll.
        emitInitialStats()
    }

    private fun emitInitialStats() {
        _stats.value = VpnStats(
            sessionRxBytes = 0,
            sessionTxBytes = 0,
            cumulativeRxBytes = trafficStore.cumulativeRx(),
            cumulativeTxBytes = trafficStore.cumulativeTx(),
            sinceEpochMs = trafficStore.sinceEpochMs(),
        )
    }

    private var pollJob: Job? = null

    /**
     * Returns the consent Intent the host activity should launch, or null
     * if the OS has already granted consent and [connect] can be called
     * directly.
     */
    fun prepare(): Intent? = VpnService.prepare(appContext)

    /**
     * Bring the tunnel up with [rawConf]. Ignored while already connecting
     * or connected.
     */
    fun connect(rawConf: String) {
        // Idle and Error both fall through, so a failed attempt can be retried.
        if (_state.value is VpnState.Connecting || _state.value is VpnState.Connected) {
            return
        }
        _state.value = VpnState.Connecting
        scope.launch {
            try {
                // Scope the tunnel to this app by adding IncludedApplications
                // with our package before the config is parsed.
                val config = parseAndScopeToApp(rawConf, appContext.packageName)
                withContext(Dispatchers.IO) {
                    backend.setState(tunnel, Tunnel.State.UP, config)
                }
                // Connected is never set here; it arrives only through the tunnel's onStateChange
                // callback.
                startStatsPolling()
            } catch (e: Throwable) {
                _state.value = VpnState.Error(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun disconnect() {
        // Error is not Idle, so a failed tunnel is still sent DOWN.
        if (_state.value is VpnState.Idle) return
        scope.launch {
            try {
                // Polling stops first so no poll reads a tunnel that is going down, and the
                // session counters are zeroed before DOWN.
                stopStatsPolling()
                withContext(Dispatchers.IO) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                }
                _state.value = VpnState.Idle
            } catch (e: Throwable) {
                _state.value = VpnState.Error(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun startStatsPolling() {
        // The previous loop is cancelled so that only one poll runs at a time.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                try {
                    val raw = withContext(Dispatchers.IO) {
                        backend.getStatistics(tunnel)
                    }
                    val rx = raw.totalRx()
                    val tx = raw.totalTx()
                    val (cumRx, cumTx) = trafficStore.observe(rx, tx)
                    _stats.value = VpnStats(
                        sessionRxBytes = rx,
                        sessionTxBytes = tx,
                        cumulativeRxBytes = cumRx,
                        cumulativeTxBytes = cumTx,
                        sinceEpochMs = trafficStore.sinceEpochMs(),
                    )
                } catch (_: Throwable) {
                    // Failed reads are skipped; the next poll tries again.
                }
                // delay throws once the job is cancelled, so the loop ends even when the catch
                // above swallowed a cancellation raised inside getStatistics.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopStatsPolling() {
        pollJob?.cancel()
        pollJob = null
        trafficStore.resetSession()
        // The cumulative totals are kept; only the per-session counters drop to zero.
        _stats.value = _stats.value.copy(sessionRxBytes = 0, sessionTxBytes = 0)
    }

    companion object {
        private const val TUNNEL_NAME = "browser23"
        private const val POLL_INTERVAL_MS = 2_000L

        /**
         * Inject `IncludedApplications = <pkg>` into the [Interface] block of
         * [rawConf] (leaves an existing entry untouched), then hand the
         * patched text to `Config.parse`.
         */
        internal fun parseAndScopeToApp(rawConf: String, packageName: String): Config {
            val patched = injectIncludedApplication(rawConf, packageName)
            return Config.parse(BufferedReader(StringReader(patched)))
        }

        /**
         * Adds an `IncludedApplications` line for [packageName] to the
         * [Interface] section unless that section already has one.
         */
        internal fun injectIncludedApplication(rawConf: String, packageName: String): String {
            val key = "IncludedApplications"
            val out = StringBuilder(rawConf.length + 64)
            var inInterface = false
            var injected = false
            var hasExisting = false
            for (line in rawConf.lineSequence()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("[")) {
                    // Closing the [Interface] block before opening the next
                    // section header — our injection has to land before that.
                    if (inInterface && !injected && !hasExisting) {
                        // The entry lands just before the next header, e.g.
                        // "[Interface]\nPrivateKey = k\n[Peer]" gives "[Interface]\nPrivateKey =
                        // k\nIncludedApplications = pkg\n[Peer]\n".
                        out.append("$key = $packageName\n")
                        injected = true
                    }
                    inInterface = trimmed.equals("[Interface]", ignoreCase = true)
                }
                // Only an entry inside [Interface] suppresses injection; the same key under [Peer]
                // is ignored.
                if (inInterface && trimmed.startsWith(key, ignoreCase = true)) {
                    hasExisting = true
                }
                // Every line is re-emitted with '\n', so input ending in a newline gains one blank
                // line, e.g. "a\n" becomes "a\n\n".
                out.append(line).append('\n')
            }
            // Tail-case: [Interface] was the last section in the document.
            if (inInterface && !injected && !hasExisting) {
                out.append("$key = $packageName\n")
            }
            return out.toString()
        }
    }
}
