/*
 * Passes VehiclesStrokePath to the icon builder's strokePath call and adds nothing else.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object VehiclesIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(baseIcon: ImageVector.Builder) {
        baseIcon
            .strokePath(VehiclesStrokePath)
    }
}
