/*
 * Shows the invoice button text, switching to a progress label while busy is true so the user can
 * see generation is running.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DirectSaleButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Generating..." else "Generate Invoice")
}
