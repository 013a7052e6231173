/*
 * Shows the current load error message inside a lazy list item, tinted with the theme's error
 * colour.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.LoadErrorItem(loadError: MutableState<String?>) {
    // A null value renders as empty text.
    Text(
        text = loadError.value.orEmpty(),
        color = MaterialTheme.colorScheme.error,
    )
}
