/*
 * Stores each new unit-price string, unparsed, in the shared draft list, replacing only the drafts
 * whose partId matches this draft's.
 */
package com.belterix.feature.repair

import androidx.compose.runtime.MutableState

internal class UnitPriceDraftUpdate(
    private val selectedPartDrafts: MutableState<List<SelectedWorkPartDraftUi>>,
    private val draft: SelectedWorkPartDraftUi
) : Function1<String, Unit> {
    override fun invoke(nextValue: String) {
        // A new list is assigned rather than changed in place, so Compose sees the state change
        // and recomposes.
        selectedPartDrafts.value = selectedPartDrafts.value.map { currentDraft ->
            if (currentDraft.partId == draft.partId) {
                currentDraft.copy(unitPriceText = nextValue)
            } else {
                currentDraft
            }
        }
    }
}
