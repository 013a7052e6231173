/*
 * Draws a document with a clipped top-right corner, its folded flap, and three text lines, the
 * last of them shorter.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * close() joins (7, 19) back to (7, 4.5), which draws the left edge.
 */
internal val InvoiceIconPath: PathBuilder.() -> Unit = {
    // Document with folded corner
    moveTo(7f, 4.5f)
    horizontalLineTo(14f)
    lineTo(18f, 8.5f)
    verticalLineTo(19f)
    horizontalLineTo(7f)
    close()
    moveTo(14f, 4.5f)
    verticalLineTo(8.5f)
    horizontalLineTo(18f)
    // Lines
    moveTo(9.2f, 11f)
    horizontalLineTo(15.8f)
    moveTo(9.2f, 14f)
    horizontalLineTo(15.8f)
    moveTo(9.2f, 17f)
    horizontalLineTo(13.2f)
}
