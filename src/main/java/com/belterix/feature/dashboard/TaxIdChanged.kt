/*
 * Callback that copies each new tax ID value into its shared Compose state.
 */
package com.belterix.feature.dashboard

internal class TaxIdChanged(
    private val taxId: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        taxId.value = value
    }
}
