/*
 * Pairs a month label, held as plain text, with the total paid.
 */
package com.belterix.feature.dashboard

data class OwnerMonthlyRevenueUi(val month: String, val totalPaid: Double)
