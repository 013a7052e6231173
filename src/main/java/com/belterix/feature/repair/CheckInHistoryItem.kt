/*
 * Renders one lazy-list item that shows a repair's check-in history and offers an edit action. The
 * item remembers a CheckInHistoryAction and passes it, with the repair, to CheckInHistoryBlock.
 * When the action runs, it copies the repair's intake values into five MutableStates that the
 * caller owns and that the editor reads.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CheckInHistoryItem(
    private val selectedRepair: RepairOrderUi,
    private val checkInEditorRepairId: MutableState<String>,
    private val checkInOdometer: MutableState<String>,
    private val checkInBodyCondition: MutableState<String>,
    private val checkInColor: MutableState<String>,
    private val checkInOthers: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The edit action is rebuilt only when one of the editor states or the repair changes.
        val onEdit = remember(
            checkInEditorRepairId,
            checkInOdometer,
            checkInBodyCondition,
            checkInColor,
            checkInOthers,
            selectedRepair,
        ) {
            CheckInHistoryAction(
                selectedRepair = selectedRepair,
                checkInEditorRepairId = checkInEditorRepairId,
                checkInOdometer = checkInOdometer,
                checkInBodyCondition = checkInBodyCondition,
                checkInColor = checkInColor,
                checkInOthers = checkInOthers,
            )
        }
        CheckInHistoryBlock(
            selectedRepair = selectedRepair,
            onEdit = onEdit,
        )
    }
}

/**
 * The action holds only references to the states, so each call overwrites whatever the editor
 * currently shows for these five fields.
 */
internal class CheckInHistoryAction(
    private val selectedRepair: RepairOrderUi,
    private val checkInEditorRepairId: MutableState<String>,
    private val checkInOdometer: MutableState<String>,
    private val checkInBodyCondition: MutableState<String>,
    private val checkInColor: MutableState<String>,
    private val checkInOthers: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The snapshot is taken when the action is clicked, not at composition, so the editor gets
        // the repair's intake values as they are at that moment.
        val snapshot = CheckInIntake.fromRepair(selectedRepair)
        // The id is written along with the four fields from the same snapshot, so the editor's
        // repair id always matches the values it shows.
        checkInEditorRepairId.value = selectedRepair.id
        checkInOdometer.value = snapshot.odometer
        checkInBodyCondition.value = snapshot.bodyCondition
        checkInColor.value = snapshot.color
        checkInOthers.value = snapshot.otherNotes
    }
}
