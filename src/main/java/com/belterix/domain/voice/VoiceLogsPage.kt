package com.belterix.domain.voice

/** 音声指示履歴の1ページ分。 */
data class VoiceLogsPage(
    val items: List<VoiceLogSummary>,
    val hasMore: Boolean,
    val nextBefore: String?,
)
