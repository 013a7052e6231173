/*
 * Holds one invoice row: its identifier, an optional number and plate, and an amount.
 */
package com.belterix.data.remote

data class DashboardSummaryInvoice(
  val invoiceId: String,
  val invoiceNumber: String?,
  val plateNumber: String?,
  val amount: Double,
)
