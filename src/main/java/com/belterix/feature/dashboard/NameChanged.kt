/*
 * Callback that copies each new name value into its shared Compose state.
 */
package com.belterix.feature.dashboard

internal class NameChanged(
    private val name: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
