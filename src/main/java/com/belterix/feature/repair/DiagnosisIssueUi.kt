/*
 * Holds one issue label and an optional id; the parse and encode functions turn blank ids into
 * null.
 */
package com.belterix.feature.repair

data class DiagnosisIssueUi(val id: String?, val issue: String)
