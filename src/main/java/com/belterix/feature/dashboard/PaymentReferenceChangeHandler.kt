/*
 * Writes each edit into the shared paymentReference holder exactly as typed, without trimming or
 * case changes, unlike the upper-casing done for the payment method.
 */
package com.belterix.feature.dashboard

// Stores the edited payment reference.
internal class PaymentReferenceChangeHandler(
    private val paymentReference: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        paymentReference.value = value
    }
}
