package com.belterix.ui.i18n

import androidx.compose.runtime.staticCompositionLocalOf

class BelteRixI18n(private val language: AppLanguage) {
    fun t(key: String, fallback: String = key, vars: Map<String, String> = emptyMap()): String {
        var out = when (language) {
            // Bangla falls back to English, then to fallback, which defaults to the key itself.
            AppLanguage.BN -> bnStrings[key] ?: enStrings[key] ?: fallback
            else -> enStrings[key] ?: fallback
        }
        // Replaces every "{name}" placeholder, applied in map order.
        vars.forEach { (name, value) ->
            out = out.replace("{$name}", value)
        }
        return out
    }

    val currentLanguage: AppLanguage
        get() = language
}

val LocalBelteRixI18n = staticCompositionLocalOf { BelteRixI18n(AppLanguage.EN) }
