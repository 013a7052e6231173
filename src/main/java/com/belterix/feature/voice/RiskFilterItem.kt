/*
 * Renders a FilterRow over riskFilters, and a selection there writes back into the shared risk
 * filter state.
 */
package com.belterix.feature.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.RiskFilterItem(riskFilter: MutableState<String>) {
    // Remembered per state object, so recomposition reuses the same setter.
    val onSelected = remember(riskFilter) { { value: String -> riskFilter.value = value } }
    FilterRow(
        riskFilters,
        riskFilter.value,
        onSelected,
        ::riskLabel,
    )
}
