/*
 * Wraps a list of voice log items with a hasMore flag and an optional nextBefore string.
 */
package com.belterix.data.remote

data class VoiceLogsPageResponse(
    val items: List<VoiceLogItem>,
    val hasMore: Boolean,
    val nextBefore: String?,
)
