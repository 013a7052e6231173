/*
 * Holds one remote checklist entry as text: code, status and an optional note that defaults to
 * null.
 */
package com.belterix.data.remote

data class InspectionChecklistEntryResponse(
    val code: String,
    val status: String,
    val note: String? = null,
)
