/*
 * Pairs a method label with its total, both held as plain strings.
 */
package com.belterix.data.remote

data class OwnerPaymentMethod(
    val method: String,
    val total: String,
)
