/*
 * Vehicle details nested inside an invoice, carrying the customer when present.
 */
package com.belterix.data.remote

data class InvoiceVehicleResponse(
    val id: String,
    val plateNumber: String? = null,
    val make: String? = null,
    val model: String? = null,
    val customer: InvoiceCustomerResponse? = null
)
