/*
 * Zero-argument callback that passes its stored suggestion to onSuggestionChosen, usable directly
 * as a click handler.
 */
package com.belterix.feature.repair

internal class SearchablePresetChoose(
    private val onSuggestionChosen: (PresetSuggestionItemUi) -> Unit,
    private val suggestion: PresetSuggestionItemUi,
) : () -> Unit {
    override fun invoke() {
        onSuggestionChosen(suggestion)
    }
}
