package com.belterix.app

/**
 * The default network as the app sees it: usable once it offers internet and the system has
 * validated that it reaches it.
 */
data class NetworkStatus(
    val connected: Boolean,
    val validated: Boolean,
    val transport: String,
) {
    val isUsable: Boolean
        get() = connected && validated
}
