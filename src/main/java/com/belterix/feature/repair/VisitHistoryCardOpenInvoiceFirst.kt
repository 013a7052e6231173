/*
 * Hands the entry's invoice id to the callback, or skips the call when the invoice or its id is
 * null.
 */
package com.belterix.feature.repair

internal class VisitHistoryCardOpenInvoiceFirst(
    private val entry: VehicleHistoryEntryUi,
    private val onOpenInvoice: (String) -> Unit,
) {
    operator fun invoke() {
        entry.invoice?.id?.let(onOpenInvoice)
    }
}
