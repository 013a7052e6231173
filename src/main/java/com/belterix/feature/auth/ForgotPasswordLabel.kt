/*
 * Renders the localized forgot-password text in the scheme's primary color, as content for any
 * slot whose lambda has a RowScope receiver.
 */
package com.belterix.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belterix.ui.i18n.BelteRixI18n

internal class ForgotPasswordLabel(
    private val i18n: BelteRixI18n,
    private val scheme: ColorScheme
) {
    /**
     * The RowScope receiver lets an instance be used where Row-scoped content is expected.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = i18n.t("login.forgotPassword"),
            color = scheme.primary,
        )
    }
}
