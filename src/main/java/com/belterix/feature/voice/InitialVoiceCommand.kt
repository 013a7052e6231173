package com.belterix.feature.voice

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.belterix.domain.voice.VoiceCommandResult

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
