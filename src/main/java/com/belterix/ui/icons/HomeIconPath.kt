/*
 * Draws a house as three open subpaths: a two-segment roof, walls left open at the top, and a
 * door.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal val HomeIconPath: PathBuilder.() -> Unit = {
    // Roof
    moveTo(4.5f, 11f)
    lineTo(12f, 5f)
    lineTo(19.5f, 11f)
    // Walls
    moveTo(6.2f, 9.8f)
    verticalLineTo(18.5f)
    horizontalLineTo(17.8f)
    verticalLineTo(9.8f)
    // Door
    moveTo(10f, 18.5f)
    verticalLineTo(13.7f)
    horizontalLineTo(14f)
    verticalLineTo(18.5f)
}
