/*
 * Holds one voice log entry's transcript and execution status; interpreted intent and risk level
 * may be null.
 */
package com.belterix.data.remote

data class VoiceLogItem(
    val id: String,
    val transcript: String,
    val interpretedIntent: String?,
    val executionStatus: String,
    val riskLevel: String?,
    val createdAt: String,
)
