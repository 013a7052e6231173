/*
 * Maps a voice log summary to its id, usable as a function value.
 */
package com.belterix.app

import com.belterix.domain.voice.VoiceLogSummary

internal object ExistingVoiceLogIds : (VoiceLogSummary) -> String {
    override operator fun invoke(log: VoiceLogSummary): String = log.id
}
