/*
 * Draws a ring of radius 6.5 centred on (12, 12) from four cubic arcs. Inside it go a vertical bar
 * and a much shorter mark below.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object UpdateIssueStrokePath : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.moveTo(12f, 5.5f)
        builder.curveTo(15.6f, 5.5f, 18.5f, 8.4f, 18.5f, 12f)
        builder.curveTo(18.5f, 15.6f, 15.6f, 18.5f, 12f, 18.5f)
        builder.curveTo(8.4f, 18.5f, 5.5f, 15.6f, 5.5f, 12f)
        builder.curveTo(5.5f, 8.4f, 8.4f, 5.5f, 12f, 5.5f)
        // The bar runs 3.5 units, from 8.8 to 12.3.
        builder.moveTo(12f, 8.8f)
        builder.verticalLineTo(12.3f)
        // This segment is only 0.2 long, so its visible size comes mostly from the stroke's width
        // and cap.
        builder.moveTo(12f, 15.1f)
        builder.verticalLineTo(15.3f)
    }
}
