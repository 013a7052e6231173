package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

// Register with a plus
internal val NewRegisterIconPath: PathBuilder.() -> Unit = {
    // Register outline
    moveTo(7f, 4.5f)
    horizontalLineTo(14f)
    lineTo(18f, 8.5f)
    verticalLineTo(19f)
    horizontalLineTo(7f)
    close()
    moveTo(14f, 4.5f)
    verticalLineTo(8.5f)
    horizontalLineTo(18f)
    // Plus
    moveTo(9.3f, 12f)
    horizontalLineTo(15.7f)
    moveTo(12.5f, 8.8f)
    verticalLineTo(15.2f)
}
