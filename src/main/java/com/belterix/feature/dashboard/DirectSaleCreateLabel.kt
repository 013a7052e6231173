/*
 * Labels the create-vehicle button with the current normalized plate text in quotes, read from
 * state.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.DirectSaleCreateLabel(normalizedPlateInput: State<String>) {
    Text("Create \"${normalizedPlateInput.value}\"")
}
