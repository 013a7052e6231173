/*
 * Callback that copies each new address value into its shared Compose state.
 */
package com.belterix.feature.dashboard

internal class AddressChanged(
    private val address: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        address.value = value
    }
}
