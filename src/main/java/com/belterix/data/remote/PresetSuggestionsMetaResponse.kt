/*
 * Carries four Boolean flags that default to false, plus an engineVersion Int that defaults to 1.
 */
package com.belterix.data.remote

data class PresetSuggestionsMetaResponse(
    val usedHistory: Boolean = false,
    val usedLearningMemory: Boolean = false,
    val usedTextMatch: Boolean = false,
    val usedVehicleContext: Boolean = false,
    val engineVersion: Int = 1
)
