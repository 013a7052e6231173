package com.belterix.domain.voice

/** 音声指示履歴の1行。 */
data class VoiceLogSummary(
    val id: String,
    val transcript: String,
    val interpretedIntent: String?,
    val executionStatus: String,
    val riskLevel: String?,
    val createdAt: String,
)
