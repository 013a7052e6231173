/*
 * Holds an estimate's status text and its notes, which may be null.
 */
package com.belterix.feature.dashboard

data class EstimateUi(
    val status: String,
    val notes: String?,
)
