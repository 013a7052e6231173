/*
 * Hands a transcript and its optional confirmation inputs unchanged to the injected VoiceGateway,
 * returning its result without checks of its own.
 */
package com.belterix.domain.voice.usecase

import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.repository.VoiceGateway

class ProcessVoiceCommandUseCase(
    private val gateway: VoiceGateway
) {
    suspend operator fun invoke(
        transcript: String,
        confirm: Boolean = false,
        confirmationToken: String? = null,
        reason: String? = null,
        pin: String? = null
    ): VoiceCommandResult {
        // Named arguments keep confirmationToken, reason and pin, all nullable Strings, from being
        // swapped.
        return gateway.processVoiceCommand(
            transcript = transcript,
            confirm = confirm,
            confirmationToken = confirmationToken,
            reason = reason,
            pin = pin
        )
    }
}
