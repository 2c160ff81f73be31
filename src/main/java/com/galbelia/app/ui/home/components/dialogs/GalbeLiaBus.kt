package com.galbelia.app.ui.home.components.dialogs

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The app-wide event bus: emitGlobal hands an event name and its payload to whoever collects
 * [events] at that moment, in process. An event no one collects is dropped.
 */
object GalbeLiaBus {
    private val flow = MutableSharedFlow<Pair<String, Map<String, Any>>>(extraBufferCapacity = 16)
    val events: SharedFlow<Pair<String, Map<String, Any>>> = flow

    fun emitGlobal(event: String, payload: Map<String, Any>) {
        flow.tryEmit(event to payload)
    }
}
