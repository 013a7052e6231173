/*
 * Exports an invoice PDF, using the navigation controller's Context for the export.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal suspend fun DashboardActions.exportInvoicePdfFile(
    invoiceId: String,
    navController: NavHostController
) = exportInvoicePdf(invoiceId, navController.context)
