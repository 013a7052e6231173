/*
 * Pairs issue text with an optional id that defaults to null when it is left out.
 */
package com.belterix.data.remote

data class DiagnosisIssuePayload(
    val id: String? = null,
    val issue: String,
)
