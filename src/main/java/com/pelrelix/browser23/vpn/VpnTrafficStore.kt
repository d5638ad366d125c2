package com.pelrelix.browser23.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent VPN traffic counter.
 *
 * Converts each discontinuous session counter into monotonic deltas and
 * adds them to a cumulative total in [SharedPreferences].
 *
 * Detection of "session restart" is heuristic: if the new session counter
 * is smaller than the last one we saw, we treat the new value as the full
 * delta (the counter started from 0 again). Otherwise the delta is
 * `sessionRx - lastSessionRx`.
 */
class VpnTrafficStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        PREF_NAME, Context.MODE_PRIVATE,
    )

    /** Last value of the session counter we folded in. Not persisted, so
     *  after a process restart the next observed value is treated as a
     *  fresh session start. */
    @Volatile private var lastSessionRx: Long = 0L
    @Volatile private var lastSessionTx: Long = 0L

    fun cumulativeRx(): Long = prefs.getLong(KEY_CUM_RX, 0L)
    fun cumulativeTx(): Long = prefs.getLong(KEY_CUM_TX, 0L)

    /**
     * A stored zero means the timestamp was never set. The first call stamps the current time and
     * persists it, so later calls return that same value.
     */
    fun sinceEpochMs(): Long {
        val stored = prefs.getLong(KEY_SINCE_TS, 0L)
        if (stored != 0L) return stored
        val now = System.currentTimeMillis()
        prefs.edit().putLong(KEY_SINCE_TS, now).apply()
        return now
    }

    /**
     * Fold the latest session counter into the cumulative total. Returns the
     * new cumulative pair for the caller's convenience.
     */
    fun observe(sessionRx: Long, sessionTx: Long): Pair<Long, Long> {
        // A counter below the baseline is taken as a restart and counted in full. For example,
        // last 500 and now 200 gives a delta of 200, while last 500 and now 800 gives 300.
        val rxDelta = if (sessionRx < lastSessionRx) sessionRx else sessionRx - lastSessionRx
        val txDelta = if (sessionTx < lastSessionTx) sessionTx else sessionTx - lastSessionTx
        lastSessionRx = sessionRx
        lastSessionTx = sessionTx
        // With no change, the prefs write is skipped and the stored totals are returned.
        if (rxDelta == 0L && txDelta == 0L) {
            return cumulativeRx() to cumulativeTx()
        }
        val newRx = cumulativeRx() + rxDelta
        val newTx = cumulativeTx() + txDelta
        // apply() persists in the background, but later reads through prefs already see the new
        // totals.
        prefs.edit().putLong(KEY_CUM_RX, newRx).putLong(KEY_CUM_TX, newTx).apply()
        return newRx to newTx
    }

    /** Reset the session baseline so the next observed counter is treated
     *  as a fresh session. */
    fun resetSession() {
        lastSessionRx = 0L
        lastSessionTx = 0L
    }

    /** Zero out the cumulative totals and restart the "since" timestamp. */
    fun clearCumulative() {
        prefs.edit()
            .putLong(KEY_CUM_RX, 0L)
            .putLong(KEY_CUM_TX, 0L)
            .putLong(KEY_SINCE_TS, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val PREF_NAME = "vpn_traffic"
        private const val KEY_CUM_RX = "cum_rx"
        private const val KEY_CUM_TX = "cum_tx"
        private const val KEY_SINCE_TS = "since_ts"
    }
}
