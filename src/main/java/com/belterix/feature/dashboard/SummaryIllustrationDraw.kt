/*
 * Paints a fixed illustration onto a Compose DrawScope: four pale rounded bars on the lower left,
 * a green card holding a small line chart in the middle, and a brass shape with two knobs on the
 * lower right. Each shape's anchor is set as a fraction of the canvas size, and its dimensions
 * come from fixed dp offsets converted with toPx. As a result, shapes move apart on larger
 * canvases but keep their own size. Draw calls paint in order, so each later shape covers earlier
 * ones where they overlap. No state is kept between invocations, so every draw recomputes all
 * coordinates.
 */
package com.belterix.feature.dashboard

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Every dp value is converted through the receiver's density on each call, so the illustration
 * scales with screen density. The lambda reads nothing beyond the DrawScope's size and density.
 */
internal val SummaryIllustrationDraw: DrawScope.() -> Unit = {
    val ink = Color(0xFF2DBB73)
    val lightInk = Color(0xFFE4F8EB)
    val brass = Color(0xFFE99A22)
    val coral = Color(0xFFC76D13)
    val slate = Color(0xFF475467)
    val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)

    listOf(18f, 31f, 23f, 42f).forEachIndexed { barIndex, heightDp ->
        val barHeight = heightDp.dp.toPx()
        // Each bar's bottom edge sits at 80% of the canvas height, and its top is that line minus
        // the bar's height. For example, bar 3 (42dp) starts at x = 0.05·width + 51dp and is drawn
        // at the lower 0.48 alpha. Bars are 8dp wide on a 17dp pitch, leaving 9dp gaps; on a
        // canvas shorter than 52.5dp the tallest bar's top goes above y = 0.
        drawRoundRect(
            color = lightInk.copy(alpha = if (barIndex == 3) 0.48f else 0.72f),
            topLeft = Offset(
                x = size.width * 0.05f + barIndex * 17.dp.toPx(),
                y = size.height * 0.80f - barHeight,
            ),
            size = Size(width = 8.dp.toPx(), height = barHeight),
            cornerRadius = CornerRadius(3.dp.toPx()),
        )
    }

    val receiptLeft = size.width * 0.45f
    val receiptTop = 8.dp.toPx()
    val receiptWidth = 46.dp.toPx()
    val receiptHeight = 58.dp.toPx()
    drawRoundRect(
        color = ink,
        topLeft = Offset(receiptLeft, receiptTop),
        size = Size(receiptWidth, receiptHeight),
        cornerRadius = CornerRadius(7.dp.toPx()),
    )
    drawRoundRect(
        color = Color.White.copy(alpha = 0.94f),
        topLeft = Offset(receiptLeft + 6.dp.toPx(), receiptTop + 8.dp.toPx()),
        size = Size(receiptWidth - 12.dp.toPx(), receiptHeight - 12.dp.toPx()),
        cornerRadius = CornerRadius(3.dp.toPx()),
    )
    drawRoundRect(
        color = Color(0xFF65D69A),
        topLeft = Offset(receiptLeft + 15.dp.toPx(), receiptTop - 6.dp.toPx()),
        size = Size(18.dp.toPx(), 12.dp.toPx()),
        cornerRadius = CornerRadius(5.dp.toPx()),
    )
    drawCircle(
        color = ink,
        radius = 3.dp.toPx(),
        center = Offset(receiptLeft + 24.dp.toPx(), receiptTop - 1.dp.toPx()),
    )
    drawLine(
        color = Color(0xFFB8E5CA),
        start = Offset(receiptLeft + 16.dp.toPx(), receiptTop + 20.dp.toPx()),
        end = Offset(receiptLeft + 32.dp.toPx(), receiptTop + 20.dp.toPx()),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color(0xFFB8E5CA),
        start = Offset(receiptLeft + 15.dp.toPx(), receiptTop + 42.dp.toPx()),
        end = Offset(receiptLeft + 33.dp.toPx(), receiptTop + 42.dp.toPx()),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
    )

    val receipt = Path().apply {
        // The chart points lie inside the white inset, which spans 6–40dp horizontally and 8–54dp
        // vertically from the card's corner. The round stroke joins soften each bend.
        moveTo(receiptLeft + 12.dp.toPx(), receiptTop + 35.dp.toPx())
        lineTo(receiptLeft + 22.dp.toPx(), receiptTop + 26.dp.toPx())
        lineTo(receiptLeft + 30.dp.toPx(), receiptTop + 33.dp.toPx())
        // The last point, (38dp, 23dp), is the same centre used by the dot drawn after the path,
        // so the dot caps the line's end.
        lineTo(receiptLeft + 38.dp.toPx(), receiptTop + 23.dp.toPx())
    }
    drawPath(receipt, ink, style = stroke)
    drawCircle(
        color = ink,
        radius = 3.2f.dp.toPx(),
        center = Offset(receiptLeft + 38.dp.toPx(), receiptTop + 23.dp.toPx()),
    )

    val cabinetLeft = size.width * 0.70f
    val cabinetTop = size.height * 0.62f
    val cabinetPath = Path().apply {
        // This is the outline of the brass fill, drawn with the default fill style. Its vertices
        // run up the left side, across the top and down the right side.
        moveTo(cabinetLeft, cabinetTop + 13.dp.toPx())
        lineTo(cabinetLeft + 6.dp.toPx(), cabinetTop + 2.dp.toPx())
        lineTo(cabinetLeft + 26.dp.toPx(), cabinetTop)
        lineTo(cabinetLeft + 38.dp.toPx(), cabinetTop + 10.dp.toPx())
        lineTo(cabinetLeft + 44.dp.toPx(), cabinetTop + 14.dp.toPx())
        lineTo(cabinetLeft + 42.dp.toPx(), cabinetTop + 22.dp.toPx())
        // The base extends 2dp left of cabinetLeft, so the bottom edge runs from −2dp to 42dp.
        // close() then joins back to the starting point at (0, 13dp).
        lineTo(cabinetLeft - 2.dp.toPx(), cabinetTop + 22.dp.toPx())
        close()
    }
    drawPath(cabinetPath, brass)
    drawRoundRect(
        color = Color(0xFFFFC35B),
        topLeft = Offset(cabinetLeft + 4.dp.toPx(), cabinetTop + 12.dp.toPx()),
        size = Size(40.dp.toPx(), 8.dp.toPx()),
        cornerRadius = CornerRadius(3.dp.toPx()),
    )
    val drawerPath = Path().apply {
        // This darker quadrilateral is drawn after the lighter strip, so it sits on top of the
        // brass shape in its upper part (y 3–12dp).
        moveTo(cabinetLeft + 10.dp.toPx(), cabinetTop + 4.dp.toPx())
        lineTo(cabinetLeft + 24.dp.toPx(), cabinetTop + 3.dp.toPx())
        lineTo(cabinetLeft + 31.dp.toPx(), cabinetTop + 11.dp.toPx())
        lineTo(cabinetLeft + 5.dp.toPx(), cabinetTop + 12.dp.toPx())
        close()
    }
    drawPath(drawerPath, Color(0xFF1F2937))
    drawLine(
        color = coral,
        start = Offset(cabinetLeft + 4.dp.toPx(), cabinetTop + 19.dp.toPx()),
        end = Offset(cabinetLeft + 40.dp.toPx(), cabinetTop + 19.dp.toPx()),
        strokeWidth = 1.4f.dp.toPx(),
        cap = StrokeCap.Round,
    )
    listOf(cabinetLeft + 9.dp.toPx(), cabinetLeft + 34.dp.toPx()).forEach { knobX ->
        drawCircle(
            color = Color(0xFF344054),
            radius = 5.dp.toPx(),
            center = Offset(knobX, cabinetTop + 22.dp.toPx()),
        )
        // The 2.5dp light circle is painted over the 5dp dark one, leaving a 2.5dp dark ring. Both
        // circles are centred on the brass shape's bottom edge at 22dp, so each knob hangs half
        // below it.
        drawCircle(
            color = Color(0xFFD0D5DD),
            radius = 2.5f.dp.toPx(),
            center = Offset(knobX, cabinetTop + 22.dp.toPx()),
        )
    }

    drawCircle(
        color = slate.copy(alpha = 0.16f),
        radius = 2.dp.toPx(),
        center = Offset(cabinetLeft + 45.dp.toPx(), cabinetTop + 16.dp.toPx()),
    )
}
