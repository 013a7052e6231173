/*
 * Pairs an invoice id with an invoice number that may be null.
 */
package com.belterix.feature.dashboard

data class DirectSaleInvoiceUi(
    val id: String,
    val invoiceNumber: String?,
)
