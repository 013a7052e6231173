package com.belterix.domain.voice

/** 音声指示の処理結果。 */
data class VoiceCommandResult(
    val status: String,
    val message: String?,
    val intent: String?,
    val entities: Map<String, String>,
    val riskLevel: String?,
    val confirmationRequired: Boolean,
    val pinRequired: Boolean,
    val confirmationToken: String?,
)
