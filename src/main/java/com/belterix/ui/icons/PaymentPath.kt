/*
 * Builds a card outline with a stripe and two short strokes, which PaymentIcon passes to
 * strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Only the rectangle is closed; the stripe at y 10.4 and the dashes at y 14 are separate open
 * subpaths.
 */
internal val PaymentPath: PathBuilder.() -> Unit = {
    // 卡片和线条表示凭证/票据。
    moveTo(5.5f, 8f)
    horizontalLineTo(18.5f)
    verticalLineTo(16.8f)
    horizontalLineTo(5.5f)
    close()
    moveTo(5.5f, 10.4f)
    horizontalLineTo(18.5f)
    moveTo(8.3f, 14f)
    horizontalLineTo(11.4f)
    moveTo(13.7f, 14f)
    horizontalLineTo(15.7f)
}
