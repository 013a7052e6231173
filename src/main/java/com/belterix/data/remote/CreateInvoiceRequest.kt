/*
 * Invoice request tied to a repair order; subtotal, discount and tax are optional and default to
 * null.
 */
package com.belterix.data.remote

data class CreateInvoiceRequest(
    val repairOrderId:  String,
    val subtotal:       Double? = null,
    val discountAmount: Double? = null,
    val taxAmount:      Double? = null)
