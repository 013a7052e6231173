package com.belterix.feature.dashboard

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.belterix.ui.icons.GarageLineIcons

/**
 * Line icon for a bottom tab. The label beside it names the tab, so the icon has no content
 * description. An unselected tab uses the same grey as its label.
 */
@Composable
internal fun ShellTabIcon(tab: ShellTab, selected: Boolean, selectedColor: Color) {
    val icon = when (tab.route) {
        "sales" -> GarageLineIcons.Sales
        "due_payment" -> GarageLineIcons.Payment
        else -> GarageLineIcons.Home
    }
    Icon(
        imageVector = icon,
        contentDescription = null,
        tint = if (selected) selectedColor else Color(0xFF56616F)
    )
}
