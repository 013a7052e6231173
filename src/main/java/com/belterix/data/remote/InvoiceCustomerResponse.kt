/*
 * Carries only an optional customer name, which is null when omitted.
 */
package com.belterix.data.remote

data class InvoiceCustomerResponse(
    val name: String? = null,
)
