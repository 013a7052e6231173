/*
 * Groups suggestion items under a key, label, display string and integer priority; items default
 * to empty.
 */
package com.belterix.data.remote

data class PresetSuggestionGroupResponse(
    val key: String,
    val label: String,
    val display: String,
    val priority: Int,
    val items: List<PresetSuggestionItemResponse> = emptyList(),
)
