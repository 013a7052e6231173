package com.belterix.feature.repair

import androidx.compose.runtime.Immutable

/**
 * The workflow's next actions. [primary] is the main action; [secondary] is optional.
 */
@Immutable
data class WorkflowAction(
    val primary: VehicleAction?,
    val secondary: VehicleAction?,
)
