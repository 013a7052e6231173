/*
 * Immutable record of one transcript with its status, optional intent, risk level and message,
 * plus creation time in milliseconds.
 */
package com.belterix.feature.voice

internal data class VoiceHistoryEntry(
    val transcript: String,
    val status: String,
    val intent: String?,
    val riskLevel: String?,
    val message: String?,
    val createdAtMs: Long,
)
