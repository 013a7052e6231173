/*
 * Shows a log's execution status as plain text, converted through statusLabel with no prefix.
 */
package com.belterix.feature.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.domain.voice.VoiceLogSummary

@Composable
internal fun VoiceLogStatusText(log: VoiceLogSummary) {
    Text(statusLabel(log.executionStatus))
}
