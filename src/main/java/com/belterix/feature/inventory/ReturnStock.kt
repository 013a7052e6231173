/*
 * Records a stock return after validating the part and quantity and working out where the returned
 * stock came from. The reference decides the source, and a blank reason gets a default based on
 * toShelf. The callback then receives the source, reference and reason. The outcome string and
 * toShelf together pick the message, and only success clears the active action.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

suspend fun returnStock(
    partId: String,
    qty: Int?,
    reference: String,
    reason: String,
    toShelf: Boolean,
    onReturnStock: suspend (String, Int, Double?, String, String, String) -> String,
    unitCost: Double?,
    actionResult: MutableState<String>,
    activeAction: MutableState<StockQuickAction?>
) {
    InventoryInputValidator.validateReturn(
        partId = partId,
        quantity = qty
    )?.let { errorMessage ->
        actionResult.value = errorMessage
        return
    }

    val normalizedReference = reference.takeIf { it.isNotBlank() }?.trim()
    // Example: a blank reason gives "Back to shelf" when toShelf is true and "Damaged return" when
    // it is false; a typed reason is used trimmed.
    val effectiveReason = if (reason.isNotBlank()) reason.trim() else if (toShelf) "Back to shelf" else "Damaged return"
    val source = inferReturnSource(normalizedReference)
    // A return without a reference is refused because no source can be inferred; for example,
    // "inv-204" maps to INVOICE and "RO-9" maps to REPAIR_ORDER.
    if (normalizedReference.isNullOrBlank() || source == null) {
        actionResult.value = "Return source is required. Link a repair or invoice reference."
        return
    }

    runCatching {
        onReturnStock(partId, qty ?: 0, unitCost, source, normalizedReference, effectiveReason)
    }.onSuccess { outcome ->
        actionResult.value =
            if (outcome == "saved") {
                if (toShelf) "Return saved to database." else "Damaged return saved to database."
            } else {
                if (toShelf) "Return queued for sync." else "Damaged return queued for sync."
            }
        activeAction.value = null
    }.onFailure {
        if (it is CancellationException) throw it
        actionResult.value = it.message ?: "Unable to return stock"
    }
}

/**
 * Invoice numbers start with "INV"; any other reference is taken as a repair order. A blank
 * reference has no source.
 */
private fun inferReturnSource(reference: String?): String? = when {
    reference.isNullOrBlank() -> null
    reference.startsWith("INV", ignoreCase = true) -> "INVOICE"
    else -> "REPAIR_ORDER"
}
