/*
 * Callback that closes the start-job sheet by clearing its shared visibility flag.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class HideStartJobSheetAction(
    private val showStartJobSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStartJobSheet.value = false
    }
}
