package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal suspend fun DashboardActions.exportInvoicePdf(
    invoiceId: String,
    navController: NavHostController
) {
    // Only the controller's context is passed on, not the controller.
    exportInvoicePdf(invoiceId, navController.context)
}
