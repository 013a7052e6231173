package com.belterix.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Fallback instance used when no BelteRixI18nProvider is present in the composition.
private val LocalBelteRixI18nDefault = BelteRixI18n(AppLanguage.ZH_TW)

/**
 * Static local: reads aren't tracked, so providing a new instance recomposes the whole provided
 * subtree, which suits rarely changing values like language.
 */
val LocalBelteRixI18n: ProvidableCompositionLocal<BelteRixI18n> = staticCompositionLocalOf { LocalBelteRixI18nDefault }

@Composable
fun BelteRixI18nProvider(language: AppLanguage, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalBelteRixI18n provides BelteRixI18n(language),
        content = content,
    )
}
