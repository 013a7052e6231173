/*
 * One month's invoiced and paid totals, with all three fields held as strings.
 */
package com.belterix.data.remote

data class OwnerMonthlyRevenue(
    val month: String,
    val totalInvoiced: String,
    val totalPaid: String,
)
