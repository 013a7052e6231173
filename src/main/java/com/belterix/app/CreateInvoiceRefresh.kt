/*
 * Asks the receiver's coordinator for an immediate refresh, and does nothing more.
 */
package com.belterix.app

internal suspend fun AppDashboardActions.refreshAfterCreateInvoice() {
    coordinator.refreshNow()
}
