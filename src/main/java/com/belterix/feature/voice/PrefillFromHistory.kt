/*
 * Copies a history entry's transcript into the voice input and posts a status message, but does
 * not run the command.
 */
package com.belterix.feature.voice

import androidx.compose.runtime.MutableState

internal class PrefillFromHistory(
    private val entry: VoiceHistoryEntry,
    private val voiceInput: MutableState<String>,
    private val voiceResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        voiceInput.value = entry.transcript
        voiceResult.value = "Prefilled command from history"
    }
}
