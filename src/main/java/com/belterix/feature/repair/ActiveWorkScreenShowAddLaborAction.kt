/*
 * Click handler that opens the add-labor sheet by setting its shared flag to true; it never sets
 * the flag back.
 */
package com.belterix.feature.repair

internal class ActiveWorkScreenShowAddLaborAction(
    private val showAddLaborSheet: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddLaborSheet.value = true
    }
}
