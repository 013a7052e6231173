package com.belterix.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide signal that the session is no longer authorized.
 * The one-slot extra buffer lets [notifyUnauthorized] emit without suspending.
 */
object AuthEvents {
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    fun notifyUnauthorized() {
        // Nothing is replayed. A signal sent with no collector is lost, and so is one sent while
        // another is still pending.
        _unauthorized.tryEmit(Unit)
    }
}
