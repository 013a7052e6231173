/*
 * Shows a log's risk level as text, formatted by riskLabel and prefixed with "Risk:".
 */
package com.belterix.feature.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belterix.domain.voice.VoiceLogSummary

@Composable
internal fun VoiceLogRiskText(log: VoiceLogSummary) {
    Text("Risk: ${riskLabel(log.riskLevel)}")
}
