/*
 * Maps a voice log summary to its id, returned as an untyped key value.
 */
package com.belterix.feature.voice

import com.belterix.domain.voice.VoiceLogSummary

internal object VoiceLogIdKey : (VoiceLogSummary) -> Any {
    override fun invoke(log: VoiceLogSummary): Any = log.id
}
