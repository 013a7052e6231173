/*
 * Chooses the delivery button caption, adding a due-later note whenever any positive amount is
 * still owed.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DueLabel(dueAmount: Double) {
    Text(if (dueAmount > 0) "Mark Delivered (Due Later)" else "Mark Delivered")
}
