/*
 * Draws a 2×2 grid of closed 3×3 squares spanning 7 to 17 on both axes, with a gap of 4 between
 * neighbouring squares.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal val MoreIconPath: PathBuilder.() -> Unit = {
    moveTo(7f, 7f)
    lineTo(10f, 7f)
    lineTo(10f, 10f)
    lineTo(7f, 10f)
    close()
    moveTo(14f, 7f)
    lineTo(17f, 7f)
    lineTo(17f, 10f)
    lineTo(14f, 10f)
    close()
    moveTo(7f, 14f)
    lineTo(10f, 14f)
    lineTo(10f, 17f)
    lineTo(7f, 17f)
    close()
    moveTo(14f, 14f)
    lineTo(17f, 14f)
    lineTo(17f, 17f)
    lineTo(14f, 17f)
    close()
}
