/*
 * Gives a suggestion's source and confidence, with signals defaulting to empty and an optional
 * score breakdown.
 */
package com.belterix.data.remote

data class PresetSuggestionExplanationResponse(
    val source: String,
    val confidence: String,
    val signals: List<String> = emptyList(),
    val breakdown: PresetSuggestionScoreBreakdownResponse? = null,
)
