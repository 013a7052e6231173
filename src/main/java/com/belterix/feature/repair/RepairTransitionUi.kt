/*
 * Describes a candidate target status, whether it needs a reason, and whether it is permitted.
 */
package com.belterix.feature.repair

data class RepairTransitionUi(
    val toStatus: String,
    val requiresReason: Boolean,
    val allowed: Boolean,
)
