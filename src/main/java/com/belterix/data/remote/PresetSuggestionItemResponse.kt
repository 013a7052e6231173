/*
 * One suggested item with id, label, type, source and weight; lists default to empty, parent group
 * and explanation to null.
 */
package com.belterix.data.remote

data class PresetSuggestionItemResponse(
    val id: String,
    val label: String,
    val type: String,
    val domains: List<String> = emptyList(),
    val parentGroup: String? = null,
    val source: String,
    val weight: Double,
    val reasons: List<String> = emptyList(),
    val explanation: PresetSuggestionExplanationResponse? = null,
)
