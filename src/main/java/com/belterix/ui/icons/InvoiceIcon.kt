/*
 * Passes InvoiceIconPath to strokePath on an ImageVector.Builder receiver.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

private val InvoiceIcon: ImageVector.Builder.() -> Unit = { strokePath(InvoiceIconPath) }
