/*
 * Passes LogoutIconPath to strokePath on an ImageVector.Builder receiver.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

private val LogoutIcon: ImageVector.Builder.() -> Unit = { strokePath(LogoutIconPath) }
