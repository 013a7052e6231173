/*
 * Wraps the dashboard actions' language setter as a one-argument function that screens can take as
 * a callback.
 */
package com.belterix.feature.dashboard

import com.belterix.ui.i18n.AppLanguage

internal class AppLanguageSetter(
    private val actions: DashboardActions,
) : (AppLanguage) -> Unit {
    override operator fun invoke(language: AppLanguage) {
        actions.setAppLanguage(language)
    }
}
