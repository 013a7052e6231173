/*
 * Adds one clickable text row per filtered suggestion to a lazy list, and the object itself serves
 * as the list's content builder. Tapping a row first reports that suggestion to the callback, then
 * closes the dropdown by writing false into the shared expanded state.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PresetSuggestionsItems(
    private val filteredSuggestions: List<String>,
    private val onSuggestionSelected: (String) -> Unit,
    private val expandedState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Each row's key is the suggestion string itself, so every entry in the list must be
        // unique.
        lazyListScope.items(
            filteredSuggestions.size,
            key = { idx -> PresetDropdownFieldItemKey(filteredSuggestions[idx]) },
        ) { idx ->
            val suggestion = filteredSuggestions[idx]
            Text(
                text = suggestion,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onSuggestionSelected(suggestion)
                        // Runs after the callback, so the selection is reported before the
                        // dropdown collapses.
                        expandedState.value = false
                    }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
