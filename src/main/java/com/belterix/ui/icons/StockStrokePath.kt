/*
 * Draws a box seen from above, with a closed top rhombus between x 6 and 18. Both side edges drop
 * to y 15.8 and meet at the bottom corner (12, 18.5).
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object StockStrokePath : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.moveTo(6f, 8f)
        builder.lineTo(12f, 5.5f)
        builder.lineTo(18f, 8f)
        builder.lineTo(12f, 10.5f)
        builder.close()
        builder.moveTo(6f, 8f)
        builder.verticalLineTo(15.8f)
        builder.lineTo(12f, 18.5f)
        builder.lineTo(12f, 10.5f)
        // The right side repeats the left side mirrored and ends on the same bottom corner, so
        // both faces share the centre edge.
        builder.moveTo(18f, 8f)
        builder.verticalLineTo(15.8f)
        builder.lineTo(12f, 18.5f)
    }
}
