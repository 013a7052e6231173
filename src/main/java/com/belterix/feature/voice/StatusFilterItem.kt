/*
 * Renders a FilterRow over statusFilters, and a selection there writes back into the shared status
 * filter state.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.StatusFilterItem(statusFilter: MutableState<String>) {
    // Remembered per state object, so recompositions pass FilterRow the same setter instance.
    val onSelected = remember(statusFilter) { { value: String -> statusFilter.value = value } }
    FilterRow(
        statusFilters,
        statusFilter.value,
        onSelected,
        ::statusLabel,
    )
}
