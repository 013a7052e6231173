/*
 * Builds a magnifier from a ring and a handle, which SearchIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Four cubic curves approximate a circle of radius 4.6 centred at 10.4,11; the handle starts just
 * outside it and runs at 45 degrees.
 */
internal val SearchPath: PathBuilder.() -> Unit = {
    // 圆环和对角柄。
    moveTo(10.4f, 6.4f)
    curveTo(12.9f, 6.4f, 15f, 8.5f, 15f, 11f)
    curveTo(15f, 13.5f, 12.9f, 15.6f, 10.4f, 15.6f)
    curveTo(7.9f, 15.6f, 5.8f, 13.5f, 5.8f, 11f)
    curveTo(5.8f, 8.5f, 7.9f, 6.4f, 10.4f, 6.4f)
    moveTo(13.9f, 14.5f)
    lineTo(18.2f, 18.8f)
}
