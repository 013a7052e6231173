/*
 * The background and foreground color pair that repairStatusColors returns.
 */
package com.belterix.feature.repair

import androidx.compose.ui.graphics.Color

data class StatusColors(val background: Color, val foreground: Color)
