/*
 * Key selector that returns a preset group's label as a Comparable sort key.
 */
package com.belterix.app

import com.belterix.data.remote.PresetSuggestionGroupResponse

private val LoadPresetGroupsLabel: (PresetSuggestionGroupResponse) -> Comparable<*> = { it.label }
