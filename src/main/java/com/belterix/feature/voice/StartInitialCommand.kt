/*
 * Runs a history entry's transcript again as a new voice command, through a no-argument callback.
 * Each call launches a coroutine in the given scope, shows the entry's transcript in the input
 * field, and then hands runInitialCommand the shared Compose states, the speech engine and the PIN
 * state, along with the trimmed transcript and reason. Because the work runs inside scope.launch,
 * invoke returns at once, and the state updates happen later on that scope's dispatcher.
 */
package com.belterix.feature.voice

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belterix.domain.voice.VoiceCommandResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartInitialCommand(
    private val scope: CoroutineScope,
    private val entry: VoiceHistoryEntry,
    private val voiceInput: MutableState<String>,
    private val voiceReason: MutableState<String>,
    private val voiceResult: MutableState<String?>,
    private val pendingConfirmationToken: MutableState<String?>,
    private val lastHighRiskTranscript: MutableState<String?>,
    private val lastHighRiskAtMs: MutableState<Long>,
    private val isExecutingVoice: MutableState<Boolean>,
    private val onVoiceInitial: suspend (
        transcript: String,
        reason: String?,
    ) -> VoiceCommandResult,
    private val pendingConfirmationTranscript: MutableState<String>,
    private val pendingPinRequired: MutableState<Boolean>,
    private val pendingIntent: MutableState<String?>,
    private val voiceHistory: SnapshotStateList<VoiceHistoryEntry>,
    private val textToSpeech: TextToSpeech,
    private val voicePin: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The input field shows the untrimmed transcript, while runInitialCommand gets the
            // trimmed copy: " lights on " is displayed as is but passed on as "lights on".
            voiceInput.value = entry.transcript
            runInitialCommand(
                voiceResult,
                pendingConfirmationToken,
                lastHighRiskTranscript,
                lastHighRiskAtMs,
                isExecutingVoice,
                onVoiceInitial,
                pendingConfirmationTranscript,
                pendingPinRequired,
                pendingIntent,
                voiceHistory,
                textToSpeech,
                voiceInput,
                voicePin,
                entry.transcript.trim(),
                // A blank reason is passed on as null.
                voiceReason.value.trim().ifBlank { null },
            )
        }
    }
}
