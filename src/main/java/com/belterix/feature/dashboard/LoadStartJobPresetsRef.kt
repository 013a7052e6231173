package com.belterix.feature.dashboard

import com.belterix.feature.repair.PresetSuggestionGroupUi

/** Bound function reference for [DashboardActions.loadStartJobPresets]. */
internal class LoadStartJobPresetsRef(
    private val receiver: DashboardActions,
) : suspend (String, String, String) -> List<PresetSuggestionGroupUi> {
    /**
     * Arguments pass through unchanged and in the same order, query to model.
     */
    override suspend fun invoke(
        query: String,
        make: String,
        model: String,
    ): List<PresetSuggestionGroupUi> = receiver.loadStartJobPresets(query, make, model)
}
