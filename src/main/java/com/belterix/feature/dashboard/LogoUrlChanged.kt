/*
 * Callback that copies each new logo URL value into its shared Compose state.
 */
package com.belterix.feature.dashboard

internal class LogoUrlChanged(
    private val logoUrl: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        logoUrl.value = value
    }
}
