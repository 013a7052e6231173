/*
 * Groups suggestion results: context and workshopType are required, the lists default to empty,
 * meta defaults to null and contractVersion to 1.
 */
package com.belterix.data.remote

data class PresetSuggestionsResponse(
    val contractVersion: Int = 1,
    val context: String,
    val workshopType: String,
    val domains: List<String> = emptyList(),
    val groups: List<PresetSuggestionGroupResponse> = emptyList(),
    val meta: PresetSuggestionsMetaResponse? = null
)
