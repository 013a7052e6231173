package com.belterix.feature.dashboard

/**
 * Named shell routes that are opened from the chrome rather than from a tab.
 */
sealed class AppRoute(val route: String) {
    data object Notifications : AppRoute("notifications")
}
