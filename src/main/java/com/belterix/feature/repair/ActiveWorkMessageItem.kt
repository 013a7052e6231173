/*
 * Shows the shared status message as a text row, colored either as an error or as a normal notice.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ActiveWorkMessageItem(
    private val scheme: ColorScheme,
    private val message: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Any message containing Unable, in any letter case, gets the error color and all others
        // use the primary color, so that one word decides how a message is styled.
        Text(
            text = message.value.orEmpty(),
            color = if (message.value.orEmpty().contains("Unable", ignoreCase = true)) scheme.error else scheme.primary,
            modifier = Modifier.padding(bottom = 14.dp),
        )
    }
}
