/*
 * Binds DashboardActions.prepareInvoicePdf to the navigation controller's context and returns the
 * File it produces for the invoice id.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController
import java.io.File

private class PrepareInvoicePdf(
    private val actions: DashboardActions,
    private val navController: NavHostController
) : suspend (String) -> File {
    override suspend fun invoke(id: String): File =
        actions.prepareInvoicePdf(id, navController.context)
}
