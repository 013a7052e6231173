/*
 * Holds a repair order's current status and version, plus the transitions it can take next.
 */
package com.belterix.data.remote

data class RepairOrderTransitionsResponse(
    val repairOrderId: String,
    val currentStatus: String,
    val version: Int,
    val transitions: List<RepairOrderTransitionOption>,
)
