package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

// Arrow exits door
internal val LogoutIconPath: PathBuilder.() -> Unit = {
    moveTo(10f, 6f)
    horizontalLineTo(6.5f)
    verticalLineTo(18f)
    horizontalLineTo(10f)
    moveTo(13f, 9f)
    lineTo(17f, 12f)
    lineTo(13f, 15f)
    moveTo(17f, 12f)
    horizontalLineTo(9f)
}
