package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Icon for the delivered entry — a delivery van outline. */
private val DeliveredIcon: ImageVector.Builder.() -> Unit =
    { strokePath(DeliveredIconPath) }
