/*
 * Callback that copies each new legal name value into its shared Compose state.
 */
package com.belterix.feature.dashboard

internal class LegalNameChanged(
    private val legalName: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        legalName.value = value
    }
}
