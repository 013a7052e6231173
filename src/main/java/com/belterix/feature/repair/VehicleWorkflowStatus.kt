/*
 * Workflow stages; deriveVehicleWorkflowState yields NO_VISIT only when no repair is given.
 */
package com.belterix.feature.repair

enum class VehicleWorkflowStatus {
    NO_VISIT,
    CREATED,
    IN_PROGRESS,
    READY_FOR_INVOICE,
    INVOICED,
    PAYMENT_PENDING,
    PAID,
    DELIVERED,
    CANCELLED,
}
