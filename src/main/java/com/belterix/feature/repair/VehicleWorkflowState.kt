/*
 * Derived workflow snapshot; syncState defaults to UNKNOWN when callers omit it.
 */
package com.belterix.feature.repair

data class VehicleWorkflowState(
    val hasActiveRepair: Boolean,
    val status: VehicleWorkflowStatus,
    val outstandingAmount: Double,
    val syncState: WorkflowSyncState = WorkflowSyncState.UNKNOWN,
)
