/*
 * Traces a ring and eight separate short spokes around the point (12, 12) on the given
 * PathBuilder, using absolute coordinates only.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SettingsStrokePath : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        // The ring has radius 3.4 and is built from four cubic quarter arcs; its control points
        // sit 1.9 off each end, about 0.56 of the radius.
        builder.moveTo(12f, 8.6f)
        builder.curveTo(13.9f, 8.6f, 15.4f, 10.1f, 15.4f, 12f)
        builder.curveTo(15.4f, 13.9f, 13.9f, 15.4f, 12f, 15.4f)
        builder.curveTo(10.1f, 15.4f, 8.6f, 13.9f, 8.6f, 12f)
        builder.curveTo(8.6f, 10.1f, 10.1f, 8.6f, 12f, 8.6f)
        // Each spoke opens with its own moveTo, so the spokes stay apart. Straight spokes run from
        // 6.4 to 5 units out, and diagonal ones from about 6.5 to 5.1.
        builder.moveTo(12f, 5.6f)
        builder.verticalLineTo(7f)
        builder.moveTo(12f, 17f)
        builder.verticalLineTo(18.4f)
        builder.moveTo(18.4f, 12f)
        builder.horizontalLineTo(17f)
        builder.moveTo(7f, 12f)
        builder.horizontalLineTo(5.6f)
        builder.moveTo(16.6f, 7.4f)
        builder.lineTo(15.6f, 8.4f)
        builder.moveTo(8.4f, 15.6f)
        builder.lineTo(7.4f, 16.6f)
        builder.moveTo(16.6f, 16.6f)
        builder.lineTo(15.6f, 15.6f)
        builder.moveTo(8.4f, 8.4f)
        builder.lineTo(7.4f, 7.4f)
    }
}
