/*
 * A filter option whose matches predicate decides which PresetSuggestionItemUi entries it keeps.
 */
package com.belterix.feature.repair

import androidx.compose.ui.graphics.vector.ImageVector

internal data class StartJobFilterUi(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val matches: (PresetSuggestionItemUi) -> Boolean,
)
