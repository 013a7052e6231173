/*
 * Checks raw inventory form values before a part is created or before stock is purchased, returned
 * or adjusted. Each function returns null when every check passes. Otherwise it returns one fixed
 * message per operation, which does not say which field failed.
 */
package com.belterix.feature.inventory

object InventoryInputValidator {
    fun validateCreatePart(
        name: String,
        unitCost: Double?,
        unitPrice: Double?,
        minimumStock: Int?,
        initialStock: Int?,
    ): String? {
        if (name.isBlank()) return "Invalid part input"
        if (unitCost != null && unitCost < 0.0) return "Invalid part input"
        if (unitPrice != null && unitPrice < 0.0) return "Invalid part input"
        // Unlike the two prices, minimumStock and initialStock are required, so null fails here
        // while zero passes.
        if (minimumStock == null || minimumStock < 0) return "Invalid part input"
        if (initialStock == null || initialStock < 0) return "Invalid part input"
        return null
    }

    fun validatePurchase(partId: String, quantity: Int?, unitCost: Double?): String? {
        if (partId.isBlank()) return "Invalid purchase input"
        // Quantity must be at least one, so null, 0 or -3 all fail.
        if (quantity == null || quantity <= 0) return "Invalid purchase input"
        if (unitCost == null || unitCost < 0.0) return "Invalid purchase input"
        return null
    }

    fun validateReturn(partId: String, quantity: Int?): String? {
        if (partId.isBlank()) return "Invalid return input"
        if (quantity == null || quantity <= 0) return "Invalid return input"
        return null
    }

    fun validateAdjustment(partId: String, targetStock: Int?, reason: String): String? {
        if (partId.isBlank()) return "Invalid adjustment input"
        // A zero targetStock passes here, whereas purchase and return quantities must be positive.
        if (targetStock == null || targetStock < 0) return "Invalid adjustment input"
        if (reason.isBlank()) return "Invalid adjustment input"
        return null
    }
}
