/*
 * Chooses a light or dark palette from a ThemeMode and supplies it to a composable subtree.
 * BelteRixTheme turns the mode into one dark-or-light flag. From that same flag it picks both the
 * Material color scheme and the matching extended color set, so the two never mix light and dark.
 * The extended set is published through a static composition local placed around MaterialTheme.
 * Content inside therefore can read both MaterialTheme.colorScheme and the extended roles.
 */
package com.belterix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Default holds unspecified colors until BelteRixTheme provides a real palette.
internal val LocalBelteRixExtendedColors = staticCompositionLocalOf {
    BelteRixExtendedColors(
        success = Color.Unspecified,
        warning = Color.Unspecified,
        danger = Color.Unspecified,
        info = Color.Unspecified,
        textMuted = Color.Unspecified,
        surfaceElevated = Color.Unspecified,
        lowStockChipBackground = Color.Unspecified,
        lowStockChipForeground = Color.Unspecified,
        okChipBackground = Color.Unspecified,
        okChipForeground = Color.Unspecified,
    )
}

/**
 * Material roles not given here, such as tertiary, keep darkColorScheme's own default values.
 */
private val BelteRixDarkColors = darkColorScheme(
    primary = Color(0xFF22C55E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF123223),
    onPrimaryContainer = Color(0xFFD3F9DD),
    secondary = Color(0xFF94A3B8),
    onSecondary = Color(0xFF0B1220),

    background = Color(0xFF0B1220),
    onBackground = Color(0xFFE5E7EB),

    surface = Color(0xFF111B2E),
    onSurface = Color(0xFFE5E7EB),

    surfaceVariant = Color(0xFF16233A),
    onSurfaceVariant = Color(0xFF94A3B8),

    error = Color(0xFFEF4444),
    onError = Color.White,
    errorContainer = Color(0xFF3A1D26),
    onErrorContainer = Color(0xFFFFD8DF),

    outline = Color(0xFF1F2C45),
)

/**
 * As with the dark scheme, any role not listed keeps lightColorScheme's default value.
 */
private val BelteRixLightColors = lightColorScheme(
    primary = Color(0xFF15803D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCFCE7),
    onPrimaryContainer = Color(0xFF14532D),
    secondary = Color(0xFF475569),
    onSecondary = Color.White,

    background = Color(0xFFF8FAFC),
    onBackground = Color(0xFF0F172A),

    surface = Color.White,
    onSurface = Color(0xFF0F172A),

    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF475569),

    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),

    outline = Color(0xFFCBD5E1),
)

/**
 * BelteRixExtendedColors has no default arguments, so each of its ten roles must be given here and
 * in the light set.
 */
private val DarkExtendedColors = BelteRixExtendedColors(
    success = Color(0xFF22C55E),
    warning = Color(0xFFF59E0B),
    danger = Color(0xFFEF4444),
    info = Color(0xFF3B82F6),
    textMuted = Color(0xFF64748B),
    surfaceElevated = Color(0xFF16233A),
    lowStockChipBackground = Color(0xFF3A2D12),
    lowStockChipForeground = Color(0xFFF59E0B),
    okChipBackground = Color(0xFF123223),
    okChipForeground = Color(0xFF22C55E),
)

private val LightExtendedColors = BelteRixExtendedColors(
    success = Color(0xFF16A34A),
    warning = Color(0xFFD97706),
    danger = Color(0xFFDC2626),
    info = Color(0xFF3B82F6),
    textMuted = Color(0xFF64748B),
    surfaceElevated = Color(0xFFF1F5F9),
    lowStockChipBackground = Color(0xFFFFF7ED),
    lowStockChipForeground = Color(0xFFC2410C),
    okChipBackground = Color(0xFFDCFCE7),
    okChipForeground = Color(0xFF166534),
)

/**
 * With no mode given this follows the system setting; LIGHT or DARK force one palette whatever the
 * device uses.
 */
@Composable
fun BelteRixTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // For example, SYSTEM on a device in dark mode gives true, so the dark scheme and dark
    // extended set are used. SYSTEM is re-read on each recomposition.
    val darkTheme = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Both lookups below use the same flag, so the Material scheme and the extended set always
    // come from the same mode.
    val scheme = if (darkTheme) BelteRixDarkColors else BelteRixLightColors
    val extended = if (darkTheme) DarkExtendedColors else LightExtendedColors
    // A static local recomposes the whole subtree when the provided set changes, such as on a
    // light and dark switch, rather than only its readers.
    CompositionLocalProvider(
        LocalBelteRixExtendedColors provides extended,
    ) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
