/*
 * Key selector that returns a preset group's priority as a Comparable sort key.
 */
package com.belterix.app

import com.belterix.data.remote.PresetSuggestionGroupResponse

private val LoadPresetGroupsPriority: (PresetSuggestionGroupResponse) -> Comparable<*> = { it.priority }
