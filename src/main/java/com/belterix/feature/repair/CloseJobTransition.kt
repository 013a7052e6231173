/*
 * Runs the same CLOSED transition with the same note as CloseJobLaunch, but as a suspend function
 * type, so a caller already inside a coroutine waits for it to complete instead of starting a new
 * one. The coroutineScope argument passed to invoke is never read. Every other input comes from
 * the constructor and goes unchanged to activeWorkScreenTransition.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope

internal class CloseJobTransition(
  private val ui: RepairOrderUi,
  private val i18n: BelteRixI18n,
  private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
  private val appendEvent: (String) -> Unit,
  private val onJobClosed: () -> Unit,
  private val localStatus: MutableState<String>,
  private val transitions: MutableState<List<RepairTransitionUi>>,
  private val message: MutableState<String>,
  private val expectedVersion: MutableState<Int>,
  private val scope: CoroutineScope,
  private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
  private val onLoadRepairVersion: suspend (String) -> Int?,
  private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
  private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
  private val repairItems: MutableState<List<RepairOrderItemUi>>,
) : suspend (CoroutineScope) -> Unit {
  // Runs on the launching coroutine but hands the captured screen scope on to the transition.
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // The status and note are literals copied from CloseJobLaunch, so editing one entry point
    // without the other would make the two record different closures.
    activeWorkScreenTransition(ui, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems, "CLOSED", "Closed after delivery confirmation")
  }
}
