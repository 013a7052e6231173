/*
 * Supplies Compose row content whose button text names the opposite of the user's current active
 * state.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun activationLabel(
    user: TeamUserUi,
): @Composable RowScope.() -> Unit = {
    Text(if (user.isActive) "Deactivate User" else "Activate User")
}
