/*
 * Validates repair form input before it is used. Each function returns the message of the first
 * rule that fails, or null when every rule passes; none keeps state, so they can be called in any
 * order.
 */
package com.belterix.feature.repair

object RepairInputValidator {
    fun validateCreateRepairOrder(vehicleId: String, complaint: String): String? {
        if (vehicleId.isBlank() || complaint.isBlank()) {
            return "Vehicle and complaint are required"
        }
        return null
    }

    fun validateStatusTransition(
        repairOrderId: String,
        toStatus: String,
        expectedVersion: Int?,
    ): String? {
        if (repairOrderId.isBlank()) {
            return "Select a valid visit before changing status"
        }
        // A null expectedVersion fails here like a blank status, so a transition needs a known
        // order version.
        if (toStatus.isBlank() || expectedVersion == null) {
            return "Select a valid local repair order to transition"
        }
        return null
    }

    fun validateCreateRepairItem(
        repairOrderId: String,
        expectedVersion: Int?,
        itemType: String,
        referenceId: String?,
        description: String,
        quantity: Double?,
        unitPrice: Double?,
    ): String? {
        if (repairOrderId.isBlank()) {
            return "Invalid item input or stale visit selection"
        }
        if (expectedVersion == null || quantity == null || unitPrice == null) {
            return "Invalid item input or stale order selection"
        }
        // Zero quantity fails but zero unit price passes, so quantity 1.0 at price 0.0 is
        // accepted.
        if (description.isBlank() || quantity <= 0.0 || unitPrice < 0.0) {
            return "Invalid item input or stale order selection"
        }
        // The type check ignores case, so "part" also needs a referenceId; other types may leave
        // it null or blank.
        if (itemType.uppercase() == "PART" && referenceId.isNullOrBlank()) {
            return "PART item requires referenceId"
        }
        return null
    }
}
