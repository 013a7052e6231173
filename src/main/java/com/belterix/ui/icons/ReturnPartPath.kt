/*
 * Builds a box with a curved arrow at its lower right, which ReturnPartIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * The box is narrower than PartsPath and has no right face, so the arrow's arc and head sit where
 * that face would be.
 */
internal val ReturnPartPath: PathBuilder.() -> Unit = {
    // 配件盒，右下回弯箭头表示退回。
    moveTo(5.5f, 8.2f)
    lineTo(11f, 5.8f)
    lineTo(16.5f, 8.2f)
    lineTo(11f, 10.6f)
    close()
    moveTo(5.5f, 8.2f)
    verticalLineTo(14.8f)
    lineTo(11f, 17.3f)
    lineTo(11f, 10.6f)
    // 回弯箭头的圆弧和箭头。
    moveTo(18.6f, 13.3f)
    curveTo(18.3f, 15.8f, 16.2f, 17.6f, 13.7f, 17.6f)
    moveTo(14.9f, 12.1f)
    horizontalLineTo(18.9f)
    lineTo(17.2f, 10.4f)
}
