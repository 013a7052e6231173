/*
 * Shows the appearance settings screen for a navigation destination, passing it the current
 * language and theme mode from the dashboard state and sending each change back to the dashboard
 * actions.
 */
package com.belterix.feature.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class AuthenticatedShellAppearanceContent(
    private val state: DashboardUiState,
    private val actions: DashboardActions
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AppearanceSettingsScreen(
            language = state.appLanguage,
            onLanguageChanged = actions::setAppLanguage,
            themeMode = state.themeMode,
            onThemeModeChanged = actions::setAppearanceMode
        )
    }
}
