/*
 * Turns Android speech-recognizer callbacks into Compose state. `isListening` goes true when the
 * recognizer is ready or speech begins, and false at end of speech, on error or on final results.
 * Partial results update only `liveTranscript`. A final result fills `voiceInput` as well, and
 * `runInitialVoiceCommand` then reads that as the transcript. Sound-level, audio-buffer and event
 * callbacks do nothing.
 */
package com.belterix.feature.voice

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState

/**
 * [RecognitionListener] implementation that bridges Android's speech
 * recognizer to the Compose state used by [VoiceConsoleScreen].
 */
internal class VoiceRecognitionListener(
    private val isListening: MutableState<Boolean>,
    private val voiceResult: MutableState<String?>,
    private val liveTranscript: MutableState<String>,
    private val voiceInput: MutableState<String>
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        isListening.value = true
    }

    override fun onBeginningOfSpeech() {
        isListening.value = true
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        isListening.value = false
    }

    override fun onError(error: Int) {
        isListening.value = false
        // Shows the raw integer error code from `SpeechRecognizer`, with no mapping to text.
        voiceResult.value = "Speech recognition error: $error"
    }

    override fun onResults(results: Bundle?) {
        isListening.value = false
        // Only the first candidate is used. A null bundle, a missing list or an empty list all
        // become "", so state other than `isListening` is left unchanged.
        val heard = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        if (heard.isNotBlank()) {
            liveTranscript.value = heard
            voiceInput.value = heard
            voiceResult.value = "Captured transcript from microphone"
        }
    }

    /**
     * Partial text is shown live but never written to `voiceInput`, so a command cannot start from
     * an unfinished transcript.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        if (partial.isNotBlank()) {
            liveTranscript.value = partial
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
