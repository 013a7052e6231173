/*
 * Bundles the whole dashboard payload: period bounds as strings, lists of monthly revenue, payment
 * methods, top customers, mechanics and profit rows, plus one aging object.
 */
package com.belterix.data.remote

data class OwnerDashboardResponse(
    val periodStart: String,
    val periodEnd: String,
    val monthlyRevenue: List<OwnerMonthlyRevenue>,
    val outstandingAging: OwnerOutstandingAging,
    val paymentMethods: List<OwnerPaymentMethod>,
    val paymentMethodSince: String,
    val topCustomers: List<OwnerTopCustomer>,
    val mechanicLeaderboard: List<OwnerMechanicRow>,
    val repairProfitability: List<OwnerProfitRow>,
)
