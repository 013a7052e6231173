/*
 * A labelled action of some ActionType; targetStatus defaults to null, requiresReason to false.
 */
package com.belterix.feature.repair

data class VehicleAction(
    val label: String,
    val type: ActionType,
    val targetStatus: String? = null,
    val requiresReason: Boolean = false,
)
