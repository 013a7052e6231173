/*
 * Validates the new-part input, trims the name and SKU, and passes them to the create callback,
 * with missing numbers sent as zero. The callback's outcome string picks the message written to
 * actionResult. The dialog state is closed only on success.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

suspend fun createPart(
    name: String,
    unitCost: Double?,
    unitPrice: Double?,
    minimumStock: Int?,
    initialStock: Int?,
    sku: String,
    onCreatePart: suspend (String, String?, Double, Double, Int, Int) -> String,
    actionResult: MutableState<String>,
    showCreatePartDialog: MutableState<Boolean>
) {
    // Any non-null validator message is shown, and creation stops.
    InventoryInputValidator.validateCreatePart(
        name = name,
        unitCost = unitCost,
        unitPrice = unitPrice,
        minimumStock = minimumStock,
        initialStock = initialStock
    )?.let { errorMessage ->
        actionResult.value = errorMessage
        return
    }
    val normalizedName = name.trim()
    // A blank SKU becomes null, so the callback gets no SKU instead of an empty string.
    val normalizedSku = sku.trim().takeIf { it.isNotBlank() }
    runCatching {
        onCreatePart(
            normalizedName,
            normalizedSku,
            unitCost ?: 0.0,
            unitPrice ?: 0.0,
            minimumStock ?: 0,
            initialStock ?: 0
        )
    }.onSuccess { outcome ->
        actionResult.value = if (outcome == "saved") "Part created and saved to database." else "Part created locally and queued for sync."
        showCreatePartDialog.value = false
    }.onFailure {
        actionResult.value = it.message ?: "Unable to create parts"
    }
}
