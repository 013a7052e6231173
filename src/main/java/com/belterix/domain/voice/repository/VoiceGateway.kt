/*
 * Suspending contract both voice use cases delegate to: submit a transcript with optional
 * confirmation inputs, or read one filtered page of logs.
 */
package com.belterix.domain.voice.repository

import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogsPage

interface VoiceGateway {
    suspend fun processVoiceCommand(
        transcript: String,
        confirm: Boolean = false,
        confirmationToken: String? = null,
        reason: String? = null,
        pin: String? = null
    ): VoiceCommandResult

    /**
     * Defaults: 50 entries, no cursor, no filters.
     */
    suspend fun listVoiceLogsPage(
        limit: Int = 50,
        cursor: String? = null,
        status: String? = null,
        riskLevel: String? = null
    ): VoiceLogsPage
}
