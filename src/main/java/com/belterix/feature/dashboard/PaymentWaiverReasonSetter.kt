/*
 * Callback that writes the given waiver reason into the shared state CollectPaymentAction reads.
 */
package com.belterix.feature.dashboard

import androidx.compose.runtime.MutableState

internal class PaymentWaiverReasonSetter(
    private val paymentWaiverReasonState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(reason: String) {
        paymentWaiverReasonState.value = reason
    }
}
