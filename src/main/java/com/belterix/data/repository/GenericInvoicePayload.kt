/*
 * Holds only an optional repair order id, null when omitted.
 */
package com.belterix.data.repository

internal data class GenericInvoicePayload(
    val repairOrderId: String? = null,
)
