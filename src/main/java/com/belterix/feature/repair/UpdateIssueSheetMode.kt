/*
 * Names the two modes of the update-issue sheet: ISSUES and WORK_EDITOR.
 */
package com.belterix.feature.repair

internal enum class UpdateIssueSheetMode {
    ISSUES,
    WORK_EDITOR,
}
