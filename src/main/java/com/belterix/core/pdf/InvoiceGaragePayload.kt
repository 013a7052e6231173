package com.belterix.core.pdf

/**
 * The garage printed at the top of the invoice; only the name is required.
 */
data class InvoiceGaragePayload(
    val name: String,
    val legalName: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val taxId: String? = null,
    val invoiceNote: String? = null
)
