/*
 * Builds a bar chart with a baseline and a trend line, which ReportIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Bars start at y 16.5, two units above the axis, and rise 4.7, 7.7 and 10 units; moveTo keeps
 * each stroke separate.
 */
internal val ReportPath: PathBuilder.() -> Unit = {
    // 坐标轴加三根柱子构成报表符号。
    moveTo(6f, 18.5f)
    horizontalLineTo(18.5f)
    moveTo(8f, 16.5f)
    verticalLineTo(11.8f)
    moveTo(12f, 16.5f)
    verticalLineTo(8.8f)
    moveTo(16f, 16.5f)
    verticalLineTo(6.5f)
    // 趋势线。
    moveTo(7f, 9.8f)
    lineTo(10.7f, 7.6f)
    lineTo(13f, 9.1f)
    lineTo(17f, 5.8f)
}
