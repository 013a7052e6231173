/*
 * Bundles a range, a finished-job count, a billed total and an invoice list; pagination defaults
 * to null when it is left out.
 */
package com.belterix.data.remote

data class DashboardSummaryResponse(
  val range: DashboardSummaryRange,
  val jobsFinished: Int,
  val totalBilled: Double,
  val pagination: DashboardSummaryPagination? = null,
  val invoices: List<DashboardSummaryInvoice>,
)
