/*
 * Shows a user's isActive flag as the text Active or Inactive.
 */
package com.belterix.feature.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ActiveStatusText(
    private val user: TeamUserUi,
) {
    @Composable
    operator fun invoke() {
        Text(text = if (user.isActive) "Active" else "Inactive")
    }
}
