/*
 * Replaces the shared reason state with each new text value, kept exactly as typed.
 */
package com.belterix.feature.inventory

import androidx.compose.runtime.MutableState

internal class UseStockReasonChangeHandler(
    private val reason: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        reason.value = value
    }
}
