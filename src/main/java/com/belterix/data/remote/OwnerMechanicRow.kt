/*
 * One leaderboard row, where completedCount is an integer but the invoiced total is kept as text.
 */
package com.belterix.data.remote

data class OwnerMechanicRow(
    val mechanicId: String,
    val name: String,
    val completedCount: Int,
    val totalInvoiced: String,
)
