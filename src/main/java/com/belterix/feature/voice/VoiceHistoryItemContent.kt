/*
 * Renders one voice-command history entry as a card that shows its status, intent, risk,
 * transcript and an optional message, with two action buttons. The class holds the history list
 * and the shared voice-screen state. It is invoked for each lazy-list row with that row's index.
 * Retry passes the entry, the input state and the result state to PrefillFromHistory. Confirm
 * Again passes the entry and all of the shared state to StartInitialCommand, and the resulting
 * object is used as the button's click handler.
 */
package com.belterix.feature.voice

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belterix.domain.voice.VoiceCommandResult
import kotlinx.coroutines.CoroutineScope

private class VoiceHistoryItemContent(
    private val items: List<VoiceHistoryEntry>,
    private val voiceInput: MutableState<String>,
    private val voiceResult: MutableState<String?>,
    private val isExecutingVoice: MutableState<Boolean>,
    private val pendingConfirmationToken: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val voiceReason: MutableState<String>,
    private val lastHighRiskTranscript: MutableState<String?>,
    private val lastHighRiskAtMs: MutableState<Long>,
    private val onVoiceInitial: suspend (transcript: String, reason: String?) -> VoiceCommandResult,
    private val pendingConfirmationTranscript: MutableState<String>,
    private val pendingPinRequired: MutableState<Boolean>,
    private val pendingIntent: MutableState<String?>,
    private val voiceHistory: SnapshotStateList<VoiceHistoryEntry>,
    private val textToSpeech: TextToSpeech,
    private val voicePin: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall inside items; an index outside the list throws instead of rendering
        // an empty card.
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(10.dp)) {
                // statusLabel, intentLabel and riskLabel turn the entry's raw fields into display
                // text, and all three appear on one line separated by bars.
                Text("Status: ${statusLabel(item.status)} | Intent: ${intentLabel(item.intent)} | Risk: ${riskLabel(item.riskLevel)}")
                Text("Transcript: ${item.transcript}")
                // isNullOrBlank treats a null message and a whitespace-only message alike, so a
                // message of "  " produces no Message line.
                if (!item.message.isNullOrBlank()) {
                    Text("Message: ${item.message}")
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Because it is keyed on the entry and both state holders, the retry handler
                    // is rebuilt only when one of them changes; other recompositions reuse the
                    // same instance.
                    val retry = remember(item, voiceInput, voiceResult) { PrefillFromHistory(item, voiceInput, voiceResult) }
                    Button(onClick = retry, modifier = Modifier.weight(1f)) { Text("Retry") }
                    // Both values are state reads, so the button recomposes as they change.
                    // Execution must be finished and no token may be pending: for example, a
                    // finished command with a non-null token still leaves the button disabled.
                    val canConfirm = !isExecutingVoice.value && pendingConfirmationToken.value == null
                    // Unlike retry, this handler is not remembered, so a new StartInitialCommand
                    // is built on every recomposition of the row.
                    val confirmActionState = StartInitialCommand(
                        scope = coroutineScope,
                        entry = item,
                        voiceInput = voiceInput,
                        voiceReason = voiceReason,
                        voiceResult = voiceResult,
                        pendingConfirmationToken = pendingConfirmationToken,
                        lastHighRiskTranscript = lastHighRiskTranscript,
                        lastHighRiskAtMs = lastHighRiskAtMs,
                        isExecutingVoice = isExecutingVoice,
                        onVoiceInitial = onVoiceInitial,
                        pendingConfirmationTranscript = pendingConfirmationTranscript,
                        pendingPinRequired = pendingPinRequired,
                        pendingIntent = pendingIntent,
                        voiceHistory = voiceHistory,
                        textToSpeech = textToSpeech,
                        voicePin = voicePin,
                    )
                    Button(
                        onClick = confirmActionState,
                        modifier = Modifier.weight(1f),
                        enabled = canConfirm,
                    ) { Text("Confirm Again") }
                }
            }
        }
    }
}
