/*
 * Builds a page with a folded corner and three text lines, which SalesIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * The outline cuts the top-right corner from 16,5.5 to 18.5,8, a second subpath draws the fold,
 * and the last line stops at 13.5.
 */
internal val SalesPath: PathBuilder.() -> Unit = {
    // 带内容线的单据。
    moveTo(7f, 5.5f)
    horizontalLineTo(16f)
    lineTo(18.5f, 8f)
    verticalLineTo(18.5f)
    horizontalLineTo(7f)
    close()
    moveTo(16f, 5.5f)
    verticalLineTo(8f)
    horizontalLineTo(18.5f)
    moveTo(9f, 10f)
    horizontalLineTo(16.5f)
    moveTo(9f, 13f)
    horizontalLineTo(16.5f)
    moveTo(9f, 16f)
    horizontalLineTo(13.5f)
}
