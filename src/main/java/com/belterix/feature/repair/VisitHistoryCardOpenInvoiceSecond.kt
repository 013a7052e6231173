/*
 * Forwards the entry's invoice id to the callback; a null invoice or id means no call.
 */
package com.belterix.feature.repair

private class VisitHistoryCardOpenInvoiceSecond(
    private val entry: VehicleHistoryEntryUi,
    private val onOpenInvoice: (String) -> Unit,
) {
    operator fun invoke() {
        entry.invoice?.id?.let(onOpenInvoice)
    }
}
