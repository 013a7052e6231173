/*
 * Draws a white line mark with the same stroke width throughout. A horizontal bar sits at 0.27h,
 * and a stem drops from its middle to 0.73h. A short branch leaves the stem at 0.49h, and a
 * diagonal runs from the stem's foot back up to the left. Round dots cap the four free ends, but
 * the stem's foot gets none.
 */
package com.belterix.feature.dashboard

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * `stroke` is used only for its width; each drawLine passes its own round cap. On a 40dp square
 * the top bar spans 11.2dp to 29.6dp at y = 10.8dp. The 2.3dp dot radius is larger than half the
 * 1.9dp stroke, so each end shows as a knob.
 */
internal val SummaryBadgeMarkDraw: DrawScope.() -> Unit = {
    val stroke = Stroke(1.9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    val ink = Color.White
    drawLine(ink, Offset(size.width * 0.28f, size.height * 0.27f), Offset(size.width * 0.74f, size.height * 0.27f), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(ink, Offset(size.width * 0.50f, size.height * 0.27f), Offset(size.width * 0.50f, size.height * 0.73f), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(ink, Offset(size.width * 0.50f, size.height * 0.49f), Offset(size.width * 0.70f, size.height * 0.49f), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawLine(ink, Offset(size.width * 0.50f, size.height * 0.73f), Offset(size.width * 0.29f, size.height * 0.58f), strokeWidth = stroke.width, cap = StrokeCap.Round)
    drawCircle(ink, radius = 2.3.dp.toPx(), center = Offset(size.width * 0.28f, size.height * 0.27f))
    drawCircle(ink, radius = 2.3.dp.toPx(), center = Offset(size.width * 0.74f, size.height * 0.27f))
    drawCircle(ink, radius = 2.3.dp.toPx(), center = Offset(size.width * 0.70f, size.height * 0.49f))
    drawCircle(ink, radius = 2.3.dp.toPx(), center = Offset(size.width * 0.29f, size.height * 0.58f))
}
