/*
 * Draws a clock: a rim arc left open on its left side, a short arc with an L-shaped arrowhead at
 * that gap, and two hands.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Both hands meet at the centre (12, 12).
 */
internal val HistoryIconPath: PathBuilder.() -> Unit = {
    // Clock face
    moveTo(12f, 6f)
    curveTo(15.3f, 6f, 18f, 8.7f, 18f, 12f)
    curveTo(18f, 15.3f, 15.3f, 18f, 12f, 18f)
    curveTo(9.1f, 18f, 6.7f, 15.9f, 6.1f, 13.2f)
    // Counter-clockwise history arrow on the rim
    moveTo(6.3f, 9f)
    curveTo(7.3f, 7.1f, 9.4f, 6f, 12f, 6f)
    moveTo(5.7f, 8f)
    verticalLineTo(10.7f)
    horizontalLineTo(8.4f)
    // Hands
    moveTo(12f, 8.6f)
    verticalLineTo(12f)
    lineTo(14.2f, 13.3f)
}
