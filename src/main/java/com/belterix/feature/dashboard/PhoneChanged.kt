/*
 * Callback that copies each new phone value into its shared Compose state.
 */
package com.belterix.feature.dashboard

internal class PhoneChanged(
    private val phone: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        phone.value = value
    }
}
