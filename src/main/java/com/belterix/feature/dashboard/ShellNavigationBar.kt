package com.belterix.feature.dashboard

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.belterix.ui.theme.BelteRixExtendedColors

@Composable
internal fun ShellNavigationBar(
    tabs: List<ShellTab>,
    currentRoute: String,
    extras: BelteRixExtendedColors,
    scheme: ColorScheme,
    navController: NavHostController
) {
    // A transparent container lets whatever sits behind the bar show through instead of the theme
    // surface.
    NavigationBar(
        containerColor = Color.Transparent
    ) {
        // The slash check means a route that only shares a prefix, such as "salesX" against
        // "sales", does not select that tab.
        tabs.forEach { tab ->
            // A tab stays selected while one of its nested routes is shown.
            val selected = currentRoute == tab.route || currentRoute.startsWith("${tab.route}/")
            // Unlisted routes fall back to scheme.primary. The "sales" accent equals the
            // unselected grey, so a selected sales tab differs only in bold label and icon state.
            val selectedColor = when (tab.route) {
                "sales" -> Color(0xFF56616F)
                "due_payment" -> BelteRixDashboardTheme.WarningChipFg
                "home" -> extras.success
                else -> scheme.primary
            }
            // Only the "home" tab shows an indicator pill; for every other tab it is transparent.
            NavigationBarItem(
                selected = selected,
                onClick = { onTabClick(tab, navController) },
                icon = { ShellTabIcon(tab, selected, selectedColor) },
                label = {
                    Text(
                        text = tab.label,
                        color = if (selected) selectedColor else Color(0xFF56616F),
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = selectedColor,
                    selectedTextColor = selectedColor,
                    indicatorColor = if (tab.route == "home") Color(0xFFE8F6EF) else Color.Transparent,
                    unselectedIconColor = Color(0xFF56616F),
                    unselectedTextColor = Color(0xFF56616F)
                )
            )
        }
    }
}

/**
 * A tab opens its route as a new root, so switching tabs never stacks screens. The start
 * destination's tab neither saves nor restores: the screens popped above it are saved under its
 * id, and restoring them would bring the same screen back instead of Home.
 */
private fun onTabClick(tab: ShellTab, navController: NavHostController) {
    navController.navigateToRoot(tab.route, restoreState = tab.route != navController.graph.startDestinationRoute)
}
