/*
 * Builds a wrench as one closed outline, which RepairsIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * The jaw notch runs 12.1,8.2 to 9.8,10.5 to 11.4,12.1 to 13.7,9.8, and close() joins the handle
 * tip 5.8,16.2 back to 7.5,8.5.
 */
internal val RepairsPath: PathBuilder.() -> Unit = {
    // 简笔扳手轮廓。
    moveTo(7.5f, 8.5f)
    // 右上开口夹口。
    curveTo(8.8f, 7.2f, 10.8f, 7.1f, 12.1f, 8.2f)
    lineTo(9.8f, 10.5f)
    lineTo(11.4f, 12.1f)
    lineTo(13.7f, 9.8f)
    // 下半部保持连续手柄。
    curveTo(14.8f, 11.1f, 14.8f, 13.1f, 13.5f, 14.5f)
    lineTo(8.8f, 19.2f)
    lineTo(4.8f, 20.2f)
    lineTo(5.8f, 16.2f)
    close()
}
