package com.belterix.feature.dashboard

// Stores the edited payment method in upper case.
internal class PaymentMethodChangeHandler(
    private val paymentMethod: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
        paymentMethod.value = value.uppercase(java.util.Locale.ROOT)
    }
}
