/*
 * Runs the second pass of a command that the first pass held for confirmation. It reads the token
 * and transcript stored by `runInitialCommand`, adds the current reason and PIN, and sends them
 * all through `onVoiceConfirm`. Only an "EXECUTED" result clears the pending state, input and PIN.
 * Other statuses just set a message, and exceptions are logged as a high-risk failed confirmation.
 * `recordHistory` and `speak`, defined here, are shared with the first pass.
 */
package com.belterix.feature.voice

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belterix.domain.voice.VoiceCommandResult

import kotlin.coroutines.cancellation.CancellationException

/** Confirms the pending high-risk voice command using its confirmation token. */
internal suspend fun confirmPendingVoiceCommand(
    pendingConfirmationToken: MutableState<String?>,
    voiceResult: MutableState<String?>,
    isExecutingVoice: MutableState<Boolean>,
    pendingConfirmationTranscript: MutableState<String>,
    voiceReason: MutableState<String>,
    voicePin: MutableState<String>,
    onVoiceConfirm: suspend (String, String, String?, String?) -> VoiceCommandResult,
    lastHighRiskTranscript: MutableState<String?>,
    lastHighRiskAtMs: MutableState<Long>,
    pendingIntent: MutableState<String?>,
    voiceHistory: SnapshotStateList<VoiceHistoryEntry>,
    pendingPinRequired: MutableState<Boolean>,
    voiceInput: MutableState<String>,
    textToSpeech: TextToSpeech
) {
    val token = pendingConfirmationToken.value
    // Returns before the busy flag is set, so a call with no pending command, or a blank token,
    // changes nothing except the message.
    if (token.isNullOrBlank()) {
        voiceResult.value = "No pending confirmation."
        return
    }
    isExecutingVoice.value = true
    val confirmTranscript = pendingConfirmationTranscript.value
    val reason = voiceReason.value.trim().ifBlank { null }
    // A blank PIN is sent as null, whether or not `pendingPinRequired` is set; this code sends the
    // PIN without checking that flag.
    val pin = voicePin.value.trim().ifBlank { null }
    runCatching { onVoiceConfirm(confirmTranscript, token, reason, pin) }
        .onSuccess {
            if (it.status.uppercase() == "EXECUTED") {
                // `orEmpty` turns a null risk into "", so a missing risk level is never treated as
                // high.
                val riskLevel = it.riskLevel?.uppercase().orEmpty()
                if (riskLevel == "HIGH") {
                    lastHighRiskTranscript.value = confirmTranscript
                    lastHighRiskAtMs.value = System.currentTimeMillis()
                }
                // Falls back to the intent saved by the first pass; for example, a null result
                // intent with a pending intent of "unlock" gives "Executed: unlock".
                voiceResult.value = "Executed: ${it.intent ?: pendingIntent.value ?: "command"}"
                recordHistory(
                    voiceHistory,
                    confirmTranscript,
                    it.status,
                    it.intent ?: pendingIntent.value,
                    it.riskLevel,
                    it.message ?: voiceResult.value
                )
                // Clearing the token ends the pending confirmation, so a second confirm call stops
                // at the no-token early return.
                pendingConfirmationToken.value = null
                pendingConfirmationTranscript.value = ""
                pendingPinRequired.value = false
                pendingIntent.value = null
                voicePin.value = ""
                voiceInput.value = ""
                speak(textToSpeech, voiceResult.value ?: "Command executed")
            } else {
                // This branch writes no history, speaks nothing and leaves every pending field in
                // place, so the same token and transcript stay available for another confirm call.
                voiceResult.value = "Unexpected status on confirm: ${it.status}"
            }
        }
        .onFailure {
            if (it is CancellationException) {
                isExecutingVoice.value = false
                throw it
            }
            voiceResult.value = it.message ?: "Confirmation failed"
            // The risk is recorded as "HIGH" because only confirmation-gated commands reach here,
            // and no result exists to supply a real level.
            recordHistory(
                voiceHistory,
                confirmTranscript,
                "FAILED_CONFIRM",
                pendingIntent.value,
                "HIGH",
                voiceResult.value
            )
            speak(textToSpeech, voiceResult.value ?: "Confirmation failed")
        }
    isExecutingVoice.value = false
}

/** Appends one entry, stamped now, to the session's voice history. */
internal fun recordHistory(
    history: SnapshotStateList<VoiceHistoryEntry>,
    transcript: String,
    status: String,
    intent: String?,
    riskLevel: String?,
    message: String?,
) {
    // Entries are only appended, so the list stays in call order, and each timestamp is the
    // wall-clock time when the entry was recorded.
    history.add(VoiceHistoryEntry(transcript, status, intent, riskLevel, message, System.currentTimeMillis()))
}

/** Reads the result aloud, cutting off whatever is still being spoken. */
internal fun speak(textToSpeech: TextToSpeech, text: String) {
    // `QUEUE_FLUSH` drops anything still queued or being spoken; every result uses the same
    // utterance id and no extra parameters.
    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice-result")
}
