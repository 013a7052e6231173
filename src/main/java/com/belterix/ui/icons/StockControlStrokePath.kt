/*
 * Draws a box seen from above, with its top rhombus closed and its left face open. Its right edge
 * stops short, leaving room for two zigzag lines crossed by one vertical stroke.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object StockControlStrokePath : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.moveTo(5f, 8f)
        builder.lineTo(12f, 5f)
        builder.lineTo(19f, 8f)
        builder.lineTo(12f, 11f)
        builder.close()
        // The left face goes down the left edge, across to the bottom corner (12, 19) and back up
        // to the top face's front corner.
        builder.moveTo(5f, 8f)
        builder.verticalLineTo(15.5f)
        builder.lineTo(12f, 19f)
        builder.lineTo(12f, 11f)
        // The right edge ends at y = 12 so it stays clear of the marks drawn below.
        builder.moveTo(19f, 8f)
        builder.verticalLineTo(12f)

        // Each zigzag steps about 0.85 right and alternates 0.5 in height. The second zigzag
        // repeats the first 2.5 lower.
        builder.moveTo(14.8f, 14.7f)
        builder.lineTo(15.7f, 14.2f)
        builder.lineTo(16.5f, 14.7f)
        builder.lineTo(17.4f, 14.2f)
        builder.lineTo(18.2f, 14.7f)
        builder.lineTo(19.1f, 14.2f)

        builder.moveTo(14.8f, 17.2f)
        builder.lineTo(15.7f, 16.7f)
        builder.lineTo(16.5f, 17.2f)
        builder.lineTo(17.4f, 16.7f)
        builder.lineTo(18.2f, 17.2f)
        builder.lineTo(19.1f, 16.7f)

        // The vertical stroke at x = 16.9 spans 12.8 to 18.8 and so crosses both zigzags.
        builder.moveTo(16.9f, 12.8f)
        builder.verticalLineTo(18.8f)
    }
}
