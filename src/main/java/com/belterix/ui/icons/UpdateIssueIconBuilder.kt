/*
 * Passes UpdateIssueStrokePath to the icon builder's strokePath call and adds nothing else.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object UpdateIssueIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(baseIcon: ImageVector.Builder) {
        baseIcon
            .strokePath(UpdateIssueStrokePath)
    }
}
