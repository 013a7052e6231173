/*
 * Tracks the device's default network and exposes it as a StateFlow of NetworkStatus. Construction
 * reads the current state once. start registers a default-network callback, and each of its events
 * rereads the active network through currentState. stop unregisters that callback, and between
 * stop and the next start the flow keeps its last value.
 */
package com.belterix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the device's default network through ConnectivityManager and publishes its state.
 * Between start and stop the state updates as networks come, go or change capabilities.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Must come after connectivityManager, because Kotlin runs initializers in order; placed
     * first, currentState would see null and report NONE.
     */
    private val _state = MutableStateFlow(currentState())
    val state: StateFlow<NetworkStatus> = _state.asStateFlow()
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        // Calling start a second time without stop registers nothing.
        if (callback != null) return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // These handlers ignore their arguments and rebuild the state from the active network.
            override fun onAvailable(network: Network) {
                _state.value = currentState()
            }

            override fun onLost(network: Network) {
                _state.value = currentState()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _state.value = currentState()
            }
        }
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
        // Refreshes the state in case the network changed after construction.
        _state.value = currentState()
    }

    fun stop() {
        callback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        callback = null
    }

    fun currentState(): NetworkStatus {
        val capabilities = connectivityManager?.let { it.getNetworkCapabilities(it.activeNetwork) }
            ?: return NetworkStatus(connected = false, validated = false, transport = "NONE")
        // The transports are checked in this order, so a network with both Wi-Fi and cellular
        // transports reports WIFI.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
        return NetworkStatus(
            connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            transport = transport,
        )
    }
}
