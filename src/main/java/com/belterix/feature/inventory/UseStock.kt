/*
 * Uses up stock for a part found in the given list, passing the adjust callback the resulting
 * absolute stock level rather than the quantity used.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

suspend fun useStock(
    parts: List<InventoryPartUi>,
    qty: Int?,
    reason: String,
    onAdjustStock: suspend (String, Int, String) -> String,
    partId: String,
    actionResult: MutableState<String>,
    activeAction: MutableState<StockQuickAction?>
) {
    val part = parts.find { it.id == partId }
    // An unknown part, a missing quantity or a quantity of zero or less is rejected with one
    // shared message.
    if (part == null || qty == null || qty <= 0) {
        actionResult.value = "Invalid use input"
        return
    }
    if (qty > part.currentStock) {
        actionResult.value = "Not enough stock"
        return
    }
    // Example: with a stock of 10 and qty 3, the callback gets 7; qty equal to the stock is
    // allowed and sends 0.
    val nextStock = part.currentStock - qty
    val useReason = reason.ifBlank { "Manual stock use" }
    runCatching { onAdjustStock(part.id, nextStock, useReason) }
        .onSuccess {
            actionResult.value =
                if (it == "saved") "Stock use saved to database." else "Stock use queued for sync."
            activeAction.value = null
        }
        .onFailure {
            if (it is CancellationException) throw it
            actionResult.value = it.message ?: "Unable to use stock"
        }
}
