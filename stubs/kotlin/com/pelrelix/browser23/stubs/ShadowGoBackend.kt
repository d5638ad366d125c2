package com.pelrelix.browser23.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * STAND-IN for WireGuard's GoBackend, whose wg-go native library and TUN device this host lacks
 * (listed in robolectric.properties, so it applies to tests and the start alike). It takes the
 * tunnel UP and DOWN with the parsed config, tells the tunnel through onStateChange, and answers
 * getStatistics with the bytes counted through [carry] while the tunnel is up.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    /**
     * The constructor does nothing here, whereas the real GoBackend loads its native wg-go
     * library.
     */
    @Implementation
    protected fun __constructor__(context: Context) = Unit

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) {
            if (up) Tunnel.State.DOWN else Tunnel.State.UP
        } else {
            state
        }
        if (target == Tunnel.State.UP) {
            val cfg = config ?: current ?: throw IllegalStateException("no config to bring the tunnel up")
            current = cfg
            if (!up) { rx = 0; tx = 0 }
            name = tunnel.name
        }
        up = target == Tunnel.State.UP
        tunnel.onStateChange(target)
        return target
    }

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State =
        if (up && tunnel.name == name) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    protected fun getRunningTunnelNames(): Set<String> = if (up) setOfNotNull(name) else emptySet()

    /**
     * Returns a fixed string, whereas the real GoBackend reports the native library's version.
     */
    @Implementation
    protected fun getVersion(): String = "stand-in"

    @Implementation
    protected fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val peer = current?.peers?.firstOrNull()?.publicKey
        if (up && peer != null) {
            Statistics::class.java
                .getDeclaredMethod("add", Key::class.java, Long::class.java, Long::class.java, Long::class.java)
                .apply { isAccessible = true }
                .invoke(stats, peer, rx, tx, System.currentTimeMillis())
        }
        return stats
    }

    companion object {
        @Volatile private var up = false
        @Volatile private var name: String? = null
        @Volatile private var current: Config? = null
        @Volatile private var rx = 0L
        @Volatile private var tx = 0L

        /** Counts traffic through the tunnel while it is up, as the device would. */
        fun carry(rxBytes: Long, txBytes: Long) {
            if (!up) return
            rx += rxBytes
            tx += txBytes
        }

        val isUp: Boolean get() = up

        @Resetter
        @JvmStatic
        fun reset() {
            up = false; name = null; current = null; rx = 0; tx = 0
        }
        val config: Config? get() = current
    }
}
