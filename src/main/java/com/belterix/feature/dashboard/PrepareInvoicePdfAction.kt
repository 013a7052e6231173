/*
 * Forwards to the prepareInvoicePdf overload that takes the controller's Context.
 */
package com.belterix.feature.dashboard

import androidx.navigation.NavHostController

internal suspend fun DashboardActions.prepareInvoicePdf(
    invoiceId: String,
    navController: NavHostController
) = prepareInvoicePdf(invoiceId, navController.context)
