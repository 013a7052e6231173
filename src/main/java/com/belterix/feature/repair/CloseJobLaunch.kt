/*
 * Turns a plain click into a coroutine that moves the repair order to CLOSED with a fixed note.
 * The class only holds the screen's shared MutableState values and load callbacks. It forwards all
 * of them unchanged to activeWorkScreenTransition, which reads and writes status, transitions,
 * message, expected version and items through them.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseJobLaunch(
  private val scope: CoroutineScope,
  private val ui: RepairOrderUi,
  private val i18n: BelteRixI18n,
  private val onTransitionStatus: suspend (String, String, Int, String?) -> Unit,
  private val appendEvent: (String) -> Unit,
  private val onJobClosed: () -> Unit,
  private val localStatus: MutableState<String>,
  private val transitions: MutableState<List<RepairTransitionUi>>,
  private val message: MutableState<String>,
  private val expectedVersion: MutableState<Int>,
  private val onReconcileRepairOrder: suspend (String) -> RepairOrderUi?,
  private val onLoadRepairVersion: suspend (String) -> Int?,
  private val onLoadTransitions: suspend (String) -> List<RepairTransitionUi>,
  private val onLoadRepairItems: suspend (String) -> List<RepairOrderItemUi>,
  private val repairItems: MutableState<List<RepairOrderItemUi>>,
) : () -> Unit {
  override fun invoke() {
    // invoke returns as soon as launch has started the coroutine on the captured scope, so the
    // caller never waits for the transition to finish.
    scope.launch { activeWorkScreenTransition(ui, i18n, onTransitionStatus, appendEvent, onJobClosed, localStatus, transitions, message, expectedVersion, scope, onReconcileRepairOrder, onLoadRepairVersion, onLoadTransitions, onLoadRepairItems, repairItems, "CLOSED", "Closed after delivery confirmation") }
  }
}
