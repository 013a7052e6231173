/*
 * Passes NewRegisterIconPath to strokePath on an ImageVector.Builder receiver.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

private val NewRegisterIcon: ImageVector.Builder.() -> Unit = { strokePath(NewRegisterIconPath) }
