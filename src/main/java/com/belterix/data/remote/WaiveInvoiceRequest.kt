/*
 * Groups an expected version, an amount held as a Double and a reason string.
 */
package com.belterix.data.remote

data class WaiveInvoiceRequest(
    val expectedVersion: Int,
    val amount: Double,
    val reason: String,
)
