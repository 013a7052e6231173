/*
 * Passes an Android Context taken from a NavHostController to DashboardActions.exportInvoicePdf,
 * both through a suspend function object and through an extension that takes the controller.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

/**
 * Exports an invoice PDF using the navigation controller's context.
 */
internal class ExportInvoicePdfAction(
    private val actions: DashboardActions,
    private val navController: NavHostController,
) : suspend (String) -> Unit {
    override suspend fun invoke(invoiceId: String) {
        // The context is fetched on every call rather than at construction.
        val context = navController.context
        actions.exportInvoicePdf(invoiceId, context)
    }
}

internal suspend fun DashboardActions.exportInvoicePdf(
    invoiceId: String,
    navController: NavHostController
) {
    exportInvoicePdf(invoiceId, navController.context)
}
