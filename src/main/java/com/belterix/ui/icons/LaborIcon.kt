/*
 * Passes LaborIconPath to strokePath on an ImageVector.Builder receiver.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

private val LaborIcon: ImageVector.Builder.() -> Unit = { strokePath(LaborIconPath) }
