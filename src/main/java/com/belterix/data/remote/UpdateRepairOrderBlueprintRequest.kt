/*
 * Blueprint update payload; checklist, recommendations and clientMutationId default to null, while
 * expectedVersion must be given.
 */
package com.belterix.data.remote

data class UpdateRepairOrderBlueprintRequest(
    val expectedVersion: Int,
    val checklist: List<InspectionChecklistEntryRequest>? = null,
    val recommendations: List<Any>? = null,
    val clientMutationId: String? = null,
)
