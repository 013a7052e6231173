/*
 * Builds the outline of an isometric box as a single path, which PartsIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Only the top face is closed; the two side faces stay open and reuse the top face's outer corners
 * and the shared centre edge at x 12.
 */
internal val PartsPath: PathBuilder.() -> Unit = {
    // 三个盒面拼成箱子/配件包。
    moveTo(6f, 8f)
    lineTo(12f, 5.5f)
    lineTo(18f, 8f)
    lineTo(12f, 10.5f)
    close()
    moveTo(6f, 8f)
    verticalLineTo(15.8f)
    lineTo(12f, 18.5f)
    lineTo(12f, 10.5f)
    moveTo(18f, 8f)
    verticalLineTo(15.8f)
    lineTo(12f, 18.5f)
}
