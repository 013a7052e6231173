/*
 * Binds DashboardActions.exportInvoicePdf to a navigation controller, so callers pass only the
 * invoice id.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

private class ExportInvoicePdf(
    private val actions: DashboardActions,
    private val navController: NavHostController
) : suspend (String) -> Unit {
    /**
     * The controller is used here only to supply its context to the export.
     */
    override suspend fun invoke(id: String) = actions.exportInvoicePdf(id, navController.context)
}
