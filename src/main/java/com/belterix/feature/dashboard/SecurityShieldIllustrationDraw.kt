/*
 * Paints a shield badge straight onto the receiving DrawScope. Positions are fractions of the
 * scope's size, so the shapes scale with the drawing area, while stroke widths and the padlock are
 * fixed dp converted through the scope's density. Later calls paint over earlier ones, so the
 * order sets the layering: pale back shield, gradient front shield, faint vertical highlight,
 * white check, then a padlock made of a rounded body, an arc shackle and a dot. On a 100dp-wide
 * area the padlock body runs from 72dp to 91dp across.
 */
package com.belterix.feature.dashboard

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * A lambda with a DrawScope receiver, so `size` and `toPx` inside it refer to whatever scope runs
 * it. It keeps no state between calls.
 */
internal val SecurityShieldIllustrationDraw: DrawScope.() -> Unit = {
    val shield = Path().apply {
        // The outline starts at the top point (0.43w, 0.10h) and runs down straight sides. Two
        // cubics then curve from 0.53h to a bottom tip at (0.43w, 0.96h).
        moveTo(size.width * 0.43f, size.height * 0.10f)
        lineTo(size.width * 0.80f, size.height * 0.27f)
        lineTo(size.width * 0.80f, size.height * 0.53f)
        cubicTo(size.width * 0.78f, size.height * 0.74f, size.width * 0.62f, size.height * 0.88f, size.width * 0.43f, size.height * 0.96f)
        cubicTo(size.width * 0.24f, size.height * 0.88f, size.width * 0.08f, size.height * 0.74f, size.width * 0.06f, size.height * 0.53f)
        lineTo(size.width * 0.06f, size.height * 0.27f)
        close()
    }
    drawPath(shield, color = Color(0xFFC9F0DB).copy(alpha = 0.55f))

    val innerShield = Path().apply {
        // This outline is the same shape, shifted right and stretched from 0.03h to 0.98h. It is
        // drawn over the pale shield, which still shows only where it reaches further, such as its
        // left edge at 0.06w against 0.08w.
        moveTo(size.width * 0.48f, size.height * 0.03f)
        lineTo(size.width * 0.88f, size.height * 0.22f)
        lineTo(size.width * 0.88f, size.height * 0.50f)
        cubicTo(size.width * 0.86f, size.height * 0.73f, size.width * 0.68f, size.height * 0.90f, size.width * 0.48f, size.height * 0.98f)
        cubicTo(size.width * 0.28f, size.height * 0.90f, size.width * 0.10f, size.height * 0.73f, size.width * 0.08f, size.height * 0.50f)
        lineTo(size.width * 0.08f, size.height * 0.22f)
        close()
    }
    drawPath(
        innerShield,
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFF72D99A), Color(0xFF16A35C)),
            start = Offset(size.width * 0.22f, 0f),
            end = Offset(size.width * 0.82f, size.height)
        )
    )

    drawLine(
        color = Color.White.copy(alpha = 0.35f),
        start = Offset(size.width * 0.48f, size.height * 0.09f),
        end = Offset(size.width * 0.48f, size.height * 0.88f),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round
    )

    val check = Path().apply {
        // The three points form an open polyline, which is why it is drawn with a Stroke style. A
        // fill would close it into a solid triangle.
        moveTo(size.width * 0.33f, size.height * 0.52f)
        lineTo(size.width * 0.44f, size.height * 0.64f)
        lineTo(size.width * 0.66f, size.height * 0.37f)
    }
    drawPath(
        check,
        color = Color.White,
        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )

    val padlockLeft = size.width * 0.72f
    val padlockTop = size.height * 0.62f
    drawRoundRect(
        color = Color(0xFF59CC86),
        topLeft = Offset(padlockLeft, padlockTop + 8.dp.toPx()),
        size = Size(19.dp.toPx(), 16.dp.toPx()),
        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
    )
    drawArc(
        color = Color.White.copy(alpha = 0.86f),
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(padlockLeft + 4.dp.toPx(), padlockTop),
        size = Size(11.dp.toPx(), 16.dp.toPx()),
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )
    drawCircle(
        color = Color.White,
        radius = 1.6.dp.toPx(),
        center = Offset(padlockLeft + 9.5.dp.toPx(), padlockTop + 16.dp.toPx())
    )
}
