package com.pelrelix.browser23.data.push

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide bus that carries push signals (from FCM data messages)
 * to UI consumers. Each event is the id of a conversation that received
 * a human reply.
 *
 * replay=0 with a small buffer: late subscribers see no old events, and
 * a slow subscriber drops the oldest ones.
 */
object AiPushBus {
    private val _events = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun emitHumanReply(conversationId: String) {
        // tryEmit never suspends, so this can be called from any thread. With no subscriber the id
        // is dropped, because replay is 0.
        _events.tryEmit(conversationId)
    }
}
