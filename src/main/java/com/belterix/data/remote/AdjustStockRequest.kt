/*
 * Holds a part id, the target stock count, a reason and a nullable client mutation id.
 */
package com.belterix.data.remote

data class AdjustStockRequest(
    val partId: String,
    val targetStock: Int,
    val reason: String,
    val clientMutationId: String?
)
