/*
 * Writes each edit into the shared paymentAmount holder as raw text, without parsing it, so the
 * holder may contain empty or non-numeric strings.
 */
package com.belterix.feature.dashboard

// Stores the edited payment amount.
internal class PaymentAmountChangeHandler(
    private val paymentAmount: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        paymentAmount.value = value
    }
}
