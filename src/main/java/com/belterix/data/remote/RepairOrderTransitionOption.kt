/*
 * Describes one possible status change: its target, the needed permission, and whether it is
 * allowed or needs a reason.
 */
package com.belterix.data.remote

data class RepairOrderTransitionOption(
    val toStatus: String,
    val permission: String?,
    val requiresReason: Boolean,
    val allowed: Boolean
)
