package com.belterix.feature.dashboard

import com.belterix.feature.repair.PresetSuggestionGroupUi

/** Bound function reference for [DashboardActions.loadStartJobPresets]. */
internal class LoadStartJobPresetsRef(
    private val receiver: DashboardActions,
) : suspend (String, String, String) -> List<PresetSuggestionGroupUi> {
    /**
     * Arguments pass through unchanged and in the same order, p1 to p3.
     */
    override suspend fun invoke(
        p1: String,
        p2: String,
        p3: String,
    ): List<PresetSuggestionGroupUi> = receiver.loadStartJobPresets(p1, p2, p3)
}
