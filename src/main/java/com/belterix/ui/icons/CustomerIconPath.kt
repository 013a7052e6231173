/*
 * Builds a vehicle side view from open subpaths: a stepped body outline with a slanted front, and
 * two wheels. The points match DeliveredIconPath exactly.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Each wheel is four cubic curves around a centre with radius 1.8. For example, the left wheel is
 * centred on (6.8, 16.1).
 */
internal val CustomerIconPath: PathBuilder.() -> Unit = {
    // Car body
    moveTo(4.5f, 13f)
    horizontalLineTo(13.5f)
    verticalLineTo(9f)
    horizontalLineTo(16.6f)
    lineTo(19.4f, 11.8f)
    verticalLineTo(16f)
    horizontalLineTo(18.2f)
    moveTo(7f, 16f)
    horizontalLineTo(13.5f)
    // Wheels
    moveTo(8.6f, 16.1f)
    curveTo(8.6f, 17.1f, 7.8f, 17.9f, 6.8f, 17.9f)
    curveTo(5.8f, 17.9f, 5f, 17.1f, 5f, 16.1f)
    curveTo(5f, 15.1f, 5.8f, 14.3f, 6.8f, 14.3f)
    curveTo(7.8f, 14.3f, 8.6f, 15.1f, 8.6f, 16.1f)
    moveTo(19f, 16.1f)
    curveTo(19f, 17.1f, 18.2f, 17.9f, 17.2f, 17.9f)
    curveTo(16.2f, 17.9f, 15.4f, 17.1f, 15.4f, 16.1f)
    curveTo(15.4f, 15.1f, 16.2f, 14.3f, 17.2f, 14.3f)
    curveTo(18.2f, 14.3f, 19f, 15.1f, 19f, 16.1f)
}
