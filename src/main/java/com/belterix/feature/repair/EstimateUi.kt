/*
 * Holds an estimate's status as free text and notes that may be null.
 */
package com.belterix.feature.repair

data class EstimateUi(
    val status: String,
    val notes: String?
)
