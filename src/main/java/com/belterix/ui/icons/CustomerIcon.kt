package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Icon for the customers entry, stroked from [CustomerIconPath]. */
private val CustomerIcon: ImageVector.Builder.() -> Unit = { strokePath(CustomerIconPath) }
