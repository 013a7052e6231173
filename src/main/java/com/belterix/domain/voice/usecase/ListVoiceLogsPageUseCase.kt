/*
 * Passes a log-page request unchanged to the injected VoiceGateway and returns its page; the
 * defaults match the gateway's.
 */
package com.belterix.domain.voice.usecase

import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.domain.voice.repository.VoiceGateway

class ListVoiceLogsPageUseCase(
    private val gateway: VoiceGateway
) {
    suspend operator fun invoke(
        limit: Int = 50,
        cursor: String? = null,
        status: String? = null,
        riskLevel: String? = null
    ): VoiceLogsPage {
        // Named arguments keep the three nullable String parameters from being transposed.
        return gateway.listVoiceLogsPage(
            limit = limit,
            cursor = cursor,
            status = status,
            riskLevel = riskLevel
        )
    }
}
