/*
 * Text-to-speech init listener that ignores the reported status.
 */
package com.belterix.feature.voice

import android.speech.tts.TextToSpeech

private object TextToSpeechInitListener : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) = Unit
}
