/*
 * Bundles a list of voice log items with a hasMore flag and a nullable nextBefore string.
 */
package com.belterix.data.repository

import com.belterix.data.remote.VoiceLogItem

data class VoiceLogsPage(
    val items: List<VoiceLogItem>,
    val hasMore: Boolean,
    val nextBefore: String?,
)
