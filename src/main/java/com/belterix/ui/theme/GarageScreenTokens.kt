/*
 * Fixed sizes for one screen layout: spacing, text sizes each paired with a line height,
 * action-row and icon dimensions, and hero image heights.
 */
package com.belterix.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object GarageScreenTokens {
    val screenHorizontalPadding = 12.dp
    val sectionGap = 10.dp
    val cardRadius = 16.dp
    val cardPadding = 12.dp

    val sectionTitleSize = 17.sp
    val sectionTitleLineHeight = 22.sp
    val blockTitleSize = 14.sp
    val blockTitleLineHeight = 18.sp
    val blockMetaSize = 12.sp
    val blockMetaLineHeight = 15.sp

    val heroTitleSize = 20.sp
    val heroTitleLineHeight = 24.sp

    val actionRowHorizontalPadding = 12.dp
    val actionRowVerticalPadding = 10.dp
    val iconContainerSize = 40.dp
    val actionIconSize = 19.dp
    val smallIconSize = 12.dp

    val heroImageContainerHeight = 96.dp
    /**
     * At 82dp inside the 96dp container, the image leaves 14dp of container height free.
     */
    val heroCarImageHeight = 82.dp
}
