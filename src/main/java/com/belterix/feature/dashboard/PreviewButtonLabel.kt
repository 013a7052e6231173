/*
 * Shows the working caption while the busy flag is true and the normal preview caption otherwise.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PreviewButtonLabel(busyState: MutableState<Boolean>) {
    Text(if (busyState.value) "Working..." else "Preview")
}
