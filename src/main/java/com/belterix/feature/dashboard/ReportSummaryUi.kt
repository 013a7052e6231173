/*
 * Holds a report's date span, its totals, and one page of its invoices.
 */
package com.belterix.feature.dashboard

data class ReportSummaryUi(
    val fromDate: String,
    val toDate: String,
    val jobsFinished: Int,
    val totalBilled: Double,
    val page: Int,
    val limit: Int,
    val total: Int,
    val invoices: List<ReportInvoiceUi>,
)
