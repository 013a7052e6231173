/*
 * Validates a payment typed into the collect-payment sheet and, if it fits within the amount due,
 * records it against the invoice. Each invoke reads the amount and optional discount from shared
 * mutable states and writes a localized message when the input is invalid. For valid input it
 * launches a coroutine that first applies any discount as a waiver, then creates the payment,
 * shows a success summary and starts a background refresh of the repair. activeAction works as a
 * busy flag: it is set before the remote calls, cleared in finally, and blocks new invocations
 * while non-null.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState
import com.belterix.ui.i18n.BelteRixI18n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class PaymentCollectAction(
    private val i18n: BelteRixI18n,
    private val paymentDueAmount: Double,
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val paymentAmount: MutableState<String>,
    private val paymentWaiverAmount: MutableState<String>,
    private val message: MutableState<String>,
    private val invoice: InvoiceUi,
    private val onWaiveInvoice: suspend (String, Double, Int, String) -> Unit,
    private val appendEvent: (String) -> Unit,
    private val onCreatePayment: suspend (String, Double, String, Int, String?) -> Unit,
    private val paymentMethod: MutableState<String>,
    private val paymentWaiverReason: MutableState<String>,
    private val paymentReference: MutableState<String>,
    private val showCollectPaymentSheet: MutableState<Boolean>,
    private val paymentSuccessSummary: MutableState<PaymentSuccessSummaryUi?>,
    private val transitions: MutableState<List<RepairTransitionUi>>,
    private val repair: RepairOrderUi,
    private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
    private val expectedVersion: MutableState<Int>,
    private val localStatus: MutableState<String>,
    private val onLoadRepairVersion: suspend (String) -> Int?,
    private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
    private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
    private val repairItems: MutableState<List<RepairOrderItemUi>>,
) : Function0<Unit> {
    override fun invoke() {
        // Ignores taps while any action, including an earlier collect, is still running.
        if (activeAction.value != null) return
        paymentAmount.value.toDoubleOrNull().let { amount ->
            val discountAmount = paymentWaiverAmount.value.toDoubleOrNull() ?: 0.0
            if (amount == null || amount <= 0.0) {
                message.value = i18n.t("activeWork.invalidPaymentAmount")
            } else if (discountAmount < 0.0) {
                message.value = i18n.t("activeWork.discountNegative")
            } else if (discountAmount - paymentDueAmount > 0.0001) {
                message.value = i18n.t("activeWork.discountExceedsDue")
            } else {
                // Example: 100.0 due with a 15.0 discount gives 85.0; the coercion keeps the
                // result at zero when a discount within tolerance slightly exceeds the due amount.
                val netDue = (paymentDueAmount - discountAmount).coerceAtLeast(0.0)
                // Partial payments are allowed, but overpayment is not: with 85.0 net due, 60.0
                // and 85.0 pass and 85.5 is rejected.
                if (amount - netDue > 0.0001) {
                    message.value = i18n.t("activeWork.amountExceedsDue")
                } else {
                    // UNDISPATCHED runs the body on the caller's thread until its first
                    // suspension, so activeAction is already set before invoke returns and a quick
                    // second tap hits the guard above.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        activeAction.value = "collect-payment"
                        val method = paymentMethod.value.ifBlank { "CASH" }
                    // The date label is captured before the remote calls, and any formatting
                    // failure falls back to "--".
                    val collectedAtLabel = runCatching {
                        SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date())
                    }.getOrDefault("--")
                    try {
                        var invoiceVersion = invoice.version
                        if (discountAmount > 0.0) {
                            onWaiveInvoice(
                                invoice.id,
                                discountAmount,
                                invoiceVersion,
                                paymentWaiverReason.value.ifBlank { "Negotiated discount" },
                            )
                            // The local version is bumped after a successful waiver, so the
                            // payment call gets the version the waiver is expected to produce.
                            invoiceVersion += 1
                            appendEvent(i18n.t("activeWork.discountApplied", vars = mapOf("amount" to money(discountAmount))))
                        }
                        // If this call throws after a waiver succeeded, the catch below reopens
                        // the sheet, and the waiver is not undone here.
                        onCreatePayment(
                            invoice.id,
                            amount,
                            method,
                            invoiceVersion,
                            paymentReference.value.takeIf { it.isNotBlank() },
                        )
                        showCollectPaymentSheet.value = false
                        // Example: 85.0 net due and 60.0 paid leaves 25.0 remaining, and the
                        // message below reports a partial payment.
                        paymentSuccessSummary.value = PaymentSuccessSummaryUi(
                            invoiceLabel = friendlyInvoiceLabel(invoice, i18n),
                            amount = amount,
                            method = method,
                            transactionDateLabel = collectedAtLabel,
                            remainingDueAmount = (netDue - amount).coerceAtLeast(0.0),
                        )
                        message.value = if (amount < netDue) i18n.t("activeWork.partialPayment") else i18n.t("activeWork.paymentCollected")
                        appendEvent("Payment collected: ${money(amount)}")
                        // Transitions are emptied before the background refresh, which is handed
                        // the same states to fill again.
                        transitions.value = emptyList()
                        refreshRepairUiInBackground(repair, scope, onReconcileRepairOrder, expectedVersion, localStatus, onLoadRepairVersion, onLoadTransitions, transitions, onLoadRepairItems, repairItems)
                    } catch (error: Throwable) {
                        paymentSuccessSummary.value = null
                        showCollectPaymentSheet.value = true
                        message.value = error.message ?: i18n.t("activeWork.unableCollectPayment")
                    } finally {
                        // Runs on success, failure and cancellation, so the guard at the top never
                        // stays locked.
                        activeAction.value = null
                    }
                    }
                }
            }
        }
    }
}
