/*
 * Suspending callback that asks the dashboard actions to prepare a PDF file for an invoice id,
 * using the nav controller's context.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController
import java.io.File

internal class InvoicePdfPreparer(
    private val actions: DashboardActions,
    private val navController: NavHostController,
) : suspend (String) -> File {
    override suspend operator fun invoke(invoiceId: String): File = actions.prepareInvoicePdf(
        invoiceId = invoiceId,
        context = navController.context,
    )
}
