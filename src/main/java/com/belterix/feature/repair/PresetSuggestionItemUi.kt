/*
 * Immutable UI model of one preset suggestion; only parentGroup defaults, to null.
 */
package com.belterix.feature.repair

data class PresetSuggestionItemUi(
    val id: String,
    val label: String,
    val type: String,
    val domains: List<String>,
    val parentGroup: String? = null,
    val source: String,
    val weight: Double
)
