/*
 * Renders the save button's label, showing a saving text whenever readBusy reports the shared busy
 * state as set.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SaveButtonLabel(
    busyState: MutableState<Boolean>
) {
    Text(if (readBusy(busyState)) "Saving..." else "Save Payment")
}
