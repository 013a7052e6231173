/*
 * Holds one report invoice row; its number and plate may be null.
 */
package com.belterix.feature.dashboard

data class ReportInvoiceUi(
    val invoiceId: String,
    val invoiceNumber: String?,
    val plateNumber: String?,
    val amount: Double,
)
