package com.belterix.feature.voice

// Stable key for a history entry: creation time plus transcript.
private object HistoryEntryLabel : (VoiceHistoryEntry) -> Any {
    /**
     * Time 1500 and transcript "pay rent" give the key "1500:pay rent".
     */
    override fun invoke(entry: VoiceHistoryEntry): Any = "${entry.createdAtMs}:${entry.transcript}"
}
