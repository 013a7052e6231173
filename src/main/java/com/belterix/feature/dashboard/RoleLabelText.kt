/*
 * Displays the text that roleLabel returns for a user's role.
 */
package com.belterix.feature.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RoleLabelText(
    private val user: TeamUserUi,
) {
    @Composable
    operator fun invoke() {
        Text(text = roleLabel(user.role))
    }
}
