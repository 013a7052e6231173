/*
 * Bundles five summary lists and one aging record into a single value, so all owner figures travel
 * as one result.
 */
package com.belterix.feature.dashboard

data class OwnerDashboardUi(
    val monthlyRevenue: List<OwnerMonthlyRevenueUi>,
    val outstandingAging: OwnerOutstandingAgingUi,
    val paymentMethods: List<OwnerPaymentMethodUi>,
    val topCustomers: List<OwnerTopCustomerUi>,
    val mechanicLeaderboard: List<OwnerMechanicRowUi>,
    val repairProfitability: List<OwnerProfitRowUi>
)
