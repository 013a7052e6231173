/*
 * Shows the shared error state as list-item text in the theme's error color.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ErrorTextItem(
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A null error shows as empty text, and reading the state here makes the item recompose
        // when it changes.
        Text(
            text = error.value.orEmpty(),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
