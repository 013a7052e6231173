/*
 * Groups the labels, search hint, make and model placeholders, complaint presets, quick makes and
 * string-keyed model suggestion lists for one WorkshopType.
 */
package com.belterix.feature.repair

data class MobileWorkshopConfig(
    val type: WorkshopType,
    val vehicleLabel: String,
    val registerLabel: String,
    val registrationLabel: String,
    val vinLabel: String,
    val searchHint: String,
    val makePlaceholder: String,
    val modelPlaceholder: String,
    val complaintPresets: List<String>,
    val quickMakes: List<String>,
    val modelSuggestions: Map<String, List<String>>
)
