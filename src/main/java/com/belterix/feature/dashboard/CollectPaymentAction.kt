/*
 * Validates the payment form and then records a payment on the live invoice, optionally after a
 * negotiated discount. The input checks run synchronously and put an error in the message state
 * without launching anything; only a valid form starts the coroutine. Inside it, any waiver call
 * runs before the payment call, and the payment uses the invoice version as advanced by the
 * waiver. Busy is held for the coroutine's duration and cleared in finally.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState
import com.belterix.feature.repair.InvoiceUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CollectPaymentAction(
    private val dueAmount: Double,
    private val scope: CoroutineScope,
    private val paymentAmountState: MutableState<String>,
    private val paymentWaiverAmountState: MutableState<String>,
    private val localMessageState: MutableState<String>,
    private val liveInvoice: InvoiceUi,
    private val onWaiveInvoice: suspend (String, Double, Int, String) -> Unit,
    private val onCollectPayment: suspend (String, Double, Int, String?) -> Unit,
    private val onSuccess: (String) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val paymentWaiverReasonState: MutableState<String>,
    private val paymentReferenceState: MutableState<String>,
    private val showPaymentEditorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val amount = paymentAmountState.value.toDoubleOrNull()
        // A blank or unparsable discount counts as zero, unlike the amount, which must parse and
        // be positive.
        val waiverAmount = paymentWaiverAmountState.value.toDoubleOrNull() ?: 0.0

        if (amount == null || amount <= 0) {
            localMessageState.value = "Enter a valid payment amount"
            return
        }
        if (waiverAmount < 0) {
            localMessageState.value = "Negotiated discount cannot be negative"
            return
        }
        // The 0.0001 tolerance absorbs floating-point error: with 100 due, a discount of 100.00005
        // passes and 100.001 is rejected.
        if (waiverAmount - dueAmount > 0.0001) {
            localMessageState.value = "Negotiated discount cannot exceed due amount"
            return
        }

        // For example, 100 due with a 30 discount leaves 70 payable; the floor at zero only
        // matters inside the tolerance above.
        val payableAfterWaiver = (dueAmount - waiverAmount).coerceAtLeast(0.0)
        // With 70 payable, 70 passes and 70.01 is rejected; anything smaller is accepted as a
        // partial payment.
        if (amount - payableAfterWaiver > 0.0001) {
            localMessageState.value = "Collected amount cannot exceed due amount"
            return
        }

        scope.launch {
            busyState.value = true

            try {
                var nextVersion = liveInvoice.version
                val waiverReason = paymentWaiverReasonState.value.trim()
                val resolvedWaiverReason = if (waiverReason.isEmpty()) {
                    "Negotiated discount"
                } else {
                    waiverReason
                }
                val paymentRef = paymentReferenceState.value.trim()

                if (waiverAmount > 0) {
                    onWaiveInvoice(
                        liveInvoice.id,
                        waiverAmount,
                        nextVersion,
                        resolvedWaiverReason
                    )
                    // The waiver bumps the invoice version used by the payment call.
                    nextVersion += 1
                }

                // A blank reference is sent as null rather than as an empty string.
                onCollectPayment(
                    liveInvoice.id,
                    amount,
                    nextVersion,
                    paymentRef.ifEmpty { null }
                )

                // The comparison uses the amount payable after the waiver, so paying the full
                // discounted balance counts as collected.
                localMessageState.value =
                    if (amount < payableAfterWaiver) {
                        "Partial payment recorded"
                    } else {
                        "Payment collected"
                    }
                onSuccess(localMessageState.value)
                // The editor closes only on success; on failure it stays open with the error
                // shown.
                showPaymentEditorState.value = false
            } catch (throwable: Throwable) {
                localMessageState.value = throwable.message ?: "Unable to collect payment"
            } finally {
                busyState.value = false
            }
        }
    }
}
