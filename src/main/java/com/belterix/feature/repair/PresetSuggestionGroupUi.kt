/*
 * Groups preset suggestion items under a key, label, display text and integer priority.
 */
package com.belterix.feature.repair

data class PresetSuggestionGroupUi(
    val key: String,
    val label: String,
    val display: String,
    val priority: Int,
    val items: List<PresetSuggestionItemUi>
)
