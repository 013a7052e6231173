/*
 * Runs the first pass of a voice command: the transcript and optional reason go to
 * `onVoiceInitial`, and the result decides what happens next. A result that needs confirmation
 * parks its token, transcript, PIN flag and intent in shared state, which
 * `confirmPendingVoiceCommand` reads later. A result that executed or was refused is written to
 * the history and read aloud through `recordHistory` and `speak`. `isExecutingVoice` is true for
 * the length of the call.
 */
package com.belterix.feature.voice

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belterix.domain.voice.VoiceCommandResult

import kotlin.coroutines.cancellation.CancellationException

/** Runs the typed or captured transcript as an initial voice command. */
internal suspend fun runInitialVoiceCommand(
    voiceInput: MutableState<String>,
    voiceReason: MutableState<String>,
    voiceResult: MutableState<String?>,
    pendingConfirmationToken: MutableState<String?>,
    lastHighRiskTranscript: MutableState<String?>,
    lastHighRiskAtMs: MutableState<Long>,
    isExecutingVoice: MutableState<Boolean>,
    onVoiceInitial: suspend (String, String?) -> VoiceCommandResult,
    pendingConfirmationTranscript: MutableState<String>,
    pendingPinRequired: MutableState<Boolean>,
    pendingIntent: MutableState<String?>,
    voiceHistory: SnapshotStateList<VoiceHistoryEntry>,
    textToSpeech: TextToSpeech,
    voicePin: MutableState<String>
) = runInitialCommand(
    voiceResult, pendingConfirmationToken, lastHighRiskTranscript, lastHighRiskAtMs,
    isExecutingVoice, onVoiceInitial, pendingConfirmationTranscript, pendingPinRequired,
    pendingIntent, voiceHistory, textToSpeech, voiceInput, voicePin,
    voiceInput.value.trim(), voiceReason.value.trim().ifBlank { null }
)

/**
 * Sends the transcript as a first pass. A command that asks for confirmation keeps its token,
 * transcript, PIN flag and intent for [confirmPendingVoiceCommand]; one that runs at once, or
 * fails, is recorded in the history and spoken.
 */
internal suspend fun runInitialCommand(
    voiceResult: MutableState<String?>,
    pendingConfirmationToken: MutableState<String?>,
    lastHighRiskTranscript: MutableState<String?>,
    lastHighRiskAtMs: MutableState<Long>,
    isExecutingVoice: MutableState<Boolean>,
    onVoiceInitial: suspend (String, String?) -> VoiceCommandResult,
    pendingConfirmationTranscript: MutableState<String>,
    pendingPinRequired: MutableState<Boolean>,
    pendingIntent: MutableState<String?>,
    voiceHistory: SnapshotStateList<VoiceHistoryEntry>,
    textToSpeech: TextToSpeech,
    voiceInput: MutableState<String>,
    voicePin: MutableState<String>,
    transcript: String,
    reason: String?
) {
    // Set before the suspend call, so the UI can show that a command is running until one of the
    // exits below clears it.
    isExecutingVoice.value = true
    runCatching { onVoiceInitial(transcript, reason) }
        .onSuccess {
            // This check comes before the status check, so a result that asks for confirmation is
            // never treated as executed, whatever its status says.
            if (it.confirmationRequired) {
                // The confirmation pass sends this transcript with the token, so both are kept;
                // a PIN typed for an earlier command is not reused.
                pendingConfirmationToken.value = it.confirmationToken
                pendingConfirmationTranscript.value = transcript
                pendingPinRequired.value = it.pinRequired
                pendingIntent.value = it.intent
                voicePin.value = ""
                // With no message and no intent, this reads "Confirm to run the command".
                voiceResult.value = it.message ?: "Confirm to run ${it.intent ?: "the command"}"
            } else if (it.status.uppercase() == "EXECUTED") {
                // A null risk level never matches, so only results marked HIGH (in any case) store
                // the transcript and the wall-clock time of execution.
                if (it.riskLevel?.uppercase() == "HIGH") {
                    lastHighRiskTranscript.value = transcript
                    lastHighRiskAtMs.value = System.currentTimeMillis()
                }
                voiceResult.value = "Executed: ${it.intent ?: "command"}"
                // The history keeps the server's message when there is one, and otherwise the
                // "Executed: …" text set just above.
                recordHistory(voiceHistory, transcript, it.status, it.intent, it.riskLevel, it.message ?: voiceResult.value)
                // The input is cleared only on success, so a refused or failed command stays in
                // the field for editing.
                voiceInput.value = ""
                speak(textToSpeech, voiceResult.value ?: "Command executed")
            } else {
                // Any other status becomes the message when the server sends none; for example,
                // "DENIED" gives "Command denied".
                voiceResult.value = it.message ?: "Command ${it.status.lowercase()}"
                recordHistory(voiceHistory, transcript, it.status, it.intent, it.riskLevel, voiceResult.value)
                speak(textToSpeech, voiceResult.value ?: "Command failed")
            }
        }
        .onFailure {
            // `runCatching` also catches coroutine cancellation. The flag is reset here because
            // the rethrow skips the final reset, and the rethrow lets the cancellation keep
            // propagating.
            if (it is CancellationException) {
                isExecutingVoice.value = false
                throw it
            }
            voiceResult.value = it.message ?: "Voice command failed"
            // An exception carries no intent or risk, so those fields are null and the status is
            // fixed as "FAILED".
            recordHistory(voiceHistory, transcript, "FAILED", null, null, voiceResult.value)
            speak(textToSpeech, voiceResult.value ?: "Voice command failed")
        }
    isExecutingVoice.value = false
}
