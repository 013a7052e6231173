/*
 * Asks to return a quantity of a part to stock; every field after quantity may be null.
 */
package com.belterix.data.remote

data class ReturnStockRequest(
    val partId: String,
    val quantity: Int,
    val unitCost: Double?,
    val referenceId: String?,
    val returnSource: String?,
    val reason: String?,
    val clientMutationId: String?,
)
