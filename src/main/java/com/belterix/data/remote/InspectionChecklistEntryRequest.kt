/*
 * One checklist entry request with required code and status strings and an optional note
 * defaulting to null.
 */
package com.belterix.data.remote

data class InspectionChecklistEntryRequest(
    val code: String,
    val status: String,
    val note: String? = null
)
