/*
 * Draws a wrench as one closed subpath: a head with a notched jaw that tapers to a handle tip near
 * (5.1, 20).
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal val LaborIconPath: PathBuilder.() -> Unit = {
    // Wrench
    moveTo(8f, 8.6f)
    curveTo(9.3f, 7.2f, 11.4f, 7f, 12.8f, 8.2f)
    lineTo(10.7f, 10.3f)
    lineTo(12.4f, 12f)
    lineTo(14.5f, 9.9f)
    curveTo(15.7f, 11.3f, 15.5f, 13.4f, 14.1f, 14.7f)
    lineTo(9.5f, 19.2f)
    lineTo(5.1f, 20f)
    lineTo(5.9f, 15.6f)
    close()
}
