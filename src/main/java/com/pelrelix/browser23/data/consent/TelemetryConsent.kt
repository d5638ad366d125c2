/*
 * Holds the user's telemetry consent in one process-wide instance. The stored choice is read once
 * into a StateFlow when the instance is built. Grant or deny writes the new value to preferences
 * and then pushes it to observers. The allowed flag reads only the in-memory flow.
 */
package com.pelrelix.browser23.data.consent

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Telemetry consent stored in SharedPreferences. Exposes a StateFlow so observers react to changes.
 */
class TelemetryConsent private constructor(context: Context) {

    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences(NAME, Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(readState())
    val state: StateFlow<ConsentState> = _state.asStateFlow()

    /** True only when the user has explicitly granted consent. Default (unknown) is off. */
    val allowed: Boolean get() = _state.value == ConsentState.GRANTED

    fun grant() = persist(ConsentState.GRANTED)

    fun deny() = persist(ConsentState.DENIED)

    private fun persist(s: ConsentState) {
        sp.edit().putString(KEY_STATE, s.name).apply()
        _state.value = s
    }

    /**
     * A missing or unrecognised stored name makes valueOf throw, and runCatching turns that into
     * NOT_ASKED.
     */
    private fun readState(): ConsentState =
        runCatching { ConsentState.valueOf(sp.getString(KEY_STATE, null) ?: "") }
            .getOrDefault(ConsentState.NOT_ASKED)

    companion object {
        private const val NAME = "telemetry_consent_v2"
        private const val KEY_STATE = "state"

        @Volatile
        private var instance: TelemetryConsent? = null

        // Double-checked locking builds at most one instance, and the context passed on later
        // calls is ignored.
        fun get(context: Context): TelemetryConsent =
            instance ?: synchronized(this) {
                instance ?: TelemetryConsent(context).also { instance = it }
            }
    }
}
