package com.belterix.feature.repair

// Filter that accepts every suggestion.
private object BuildStartJobFiltersAll {
    /**
     * operator invoke lets callers write BuildStartJobFiltersAll(item) like a plain function call.
     */
    operator fun invoke(item: PresetSuggestionItemUi): Boolean = true
}
