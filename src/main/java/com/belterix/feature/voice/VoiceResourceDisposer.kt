package com.belterix.feature.voice

import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] that releases the speech recognizer and
 * text-to-speech engine owned by [VoiceConsoleScreen] on dispose.
 */
internal class VoiceResourceDisposer(
    private val speechRecognizer: SpeechRecognizer?,
    private val textToSpeech: TextToSpeech
) : DisposableEffectResult {
    override fun dispose() {
        // A null recognizer is skipped.
        speechRecognizer?.destroy()
        // Halts any current utterance before the engine is released.
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
