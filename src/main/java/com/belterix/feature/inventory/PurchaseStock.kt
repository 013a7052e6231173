/*
 * Validates a purchase, then passes the part id, quantity and unit cost to the callback. Success
 * reports whether the stock was saved or queued and clears the active quick action. Failure shows
 * the error and leaves the action open.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

suspend fun purchaseStock(
    partId: String,
    qty: Int?,
    unitCost: Double?,
    onPurchaseStock: suspend (String, Int, Double) -> String,
    actionResult: MutableState<String>,
    activeAction: MutableState<StockQuickAction?>
) {
    InventoryInputValidator.validatePurchase(
        partId = partId,
        quantity = qty,
        unitCost = unitCost
    )?.let { errorMessage ->
        actionResult.value = errorMessage
        return
    }
    runCatching {
        onPurchaseStock(partId, qty ?: 0, unitCost ?: 0.0)
    }.onSuccess { outcome ->
        actionResult.value = if (outcome == "saved") "Stock added and saved to database." else "Stock added locally and queued for sync."
        activeAction.value = null
    }.onFailure {
        // Cancellation is rethrown so the caller's coroutine stops instead of showing it as an
        // error.
        if (it is CancellationException) throw it
        actionResult.value = it.message ?: "Unable to add stock"
    }
}
