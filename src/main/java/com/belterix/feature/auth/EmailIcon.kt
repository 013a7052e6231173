/*
 * Draws the outlined email glyph tinted with the muted text color; its null contentDescription
 * marks it as decorative, so accessibility services skip it.
 */
package com.belterix.feature.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.belterix.ui.theme.BelteRixExtendedColors

internal class EmailIcon(private val extras: BelteRixExtendedColors) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Email,
            contentDescription = null,
            tint = extras.textMuted,
        )
    }
}
