/*
 * Carries seven Double score components; any not passed to the constructor default to 0.0.
 */
package com.belterix.data.remote

data class PresetSuggestionScoreBreakdownResponse(
    val seed: Double = 0.0,
    val domain: Double = 0.0,
    val history: Double = 0.0,
    val text: Double = 0.0,
    val recency: Double = 0.0,
    val decay: Double = 0.0,
    val final: Double = 0.0
)
