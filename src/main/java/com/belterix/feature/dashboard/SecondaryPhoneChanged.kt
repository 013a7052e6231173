package com.belterix.feature.dashboard

internal class SecondaryPhoneChanged(
    private val secondaryPhone: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    /**
     * Callback that copies each new secondary phone value into its shared Compose state.
     */
    override fun invoke(value: String) {
        secondaryPhone.value = value
    }
}
