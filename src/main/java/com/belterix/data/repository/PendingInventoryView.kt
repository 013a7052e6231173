/*
 * Result of the overlay: stock as an integer and average cost as text.
 */
package com.belterix.data.repository

internal data class PendingInventoryView(
    val currentStock: Int,
    val avgCost: String?,
)
