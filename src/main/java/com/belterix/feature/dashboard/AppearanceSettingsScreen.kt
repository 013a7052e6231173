/*
 * Renders a settings screen where the user picks a theme mode and an app language. The screen
 * keeps no state of its own: it shows the values passed in and reports taps through the two
 * callbacks, so the caller must store the new value and recompose before the highlight moves. A
 * header card comes first, then one tappable card per theme option, then a card holding a row of
 * language choices. In both groups a card counts as selected when its value equals the passed one,
 * and that card gets the primary container color and a check icon.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.icons.GarageLineIcons
import com.belterix.ui.theme.BelteRixThemeExtras
import com.belterix.ui.theme.ThemeMode

/**
 * A tap on a card that is already selected still calls its callback, with the value that is
 * already current.
 */
@Composable
fun AppearanceSettingsScreen(
    language: AppLanguage,
    onLanguageChanged: (AppLanguage) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChanged: (ThemeMode) -> Unit,
) {
    // Every visible string is looked up by key through this composition local, so the screen shows
    // the strings for the language currently provided.
    val i18n = LocalBelteRixI18n.current
    val scheme = MaterialTheme.colorScheme
    val colors = BelteRixThemeExtras.colors
    // The order of these pairs sets the order of the cards on screen: system, then light, then
    // dark.
    val themeOptions = listOf(
        ThemeMode.SYSTEM to i18n.t("appearance.theme.system"),
        ThemeMode.LIGHT to i18n.t("appearance.theme.light"),
        ThemeMode.DARK to i18n.t("appearance.theme.dark"),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(i18n.t("appearance.title"), color = scheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
                Text(i18n.t("appearance.subtitle"), color = scheme.onSurfaceVariant)
            }
        }

        // Each pair is destructured into the mode it reports on tap and the label it shows.
        themeOptions.forEach { (mode, label) ->
            val selected = mode == themeMode
            // The click modifier sits on the card itself, so the whole card area is the tap
            // target.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onThemeModeChanged(mode) },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (selected) scheme.primaryContainer else colors.surfaceElevated,
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(label, color = if (selected) scheme.onPrimaryContainer else scheme.onSurface, style = MaterialTheme.typography.titleMedium)
                        Text(
                            when (mode) {
                                ThemeMode.SYSTEM -> i18n.t("appearance.theme.systemDesc")
                                ThemeMode.LIGHT -> i18n.t("appearance.theme.lightDesc")
                                ThemeMode.DARK -> i18n.t("appearance.theme.darkDesc")
                            },
                            color = if (selected) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
                        )
                    }
                    // The check icon has a null content description, so screen readers do not
                    // announce it. Selection is shown only through this icon and the card colors.
                    if (selected) {
                        Icon(GarageLineIcons.Check, contentDescription = null, tint = scheme.primary)
                    }
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(i18n.t("appearance.languageTitle"), color = scheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(i18n.t("appearance.languageSubtitle"), color = scheme.onSurfaceVariant)
                // Only English and Bangla are offered. If the passed language equals neither of
                // them, no card is highlighted.
                val languageOptions = listOf(
                    AppLanguage.EN to i18n.t("common.english"),
                    AppLanguage.BN to i18n.t("common.bangla"),
                )
                // Top alignment keeps both cards level at their top edges when the two labels wrap
                // to different heights.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    languageOptions.forEach { (option, optionLabel) ->
                        val selected = option == language
                        // A weight of 1f in this Row splits the width equally between the two
                        // language cards, so each takes half minus the 10.dp gap.
                        Card(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onLanguageChanged(option) },
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (selected) scheme.primaryContainer else colors.surfaceElevated,
                            ),
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(optionLabel, color = if (selected) scheme.onPrimaryContainer else scheme.onSurface)
                                if (selected) {
                                    // This check is sized to 18.dp, while the theme check keeps
                                    // the icon's default size.
                                    Icon(GarageLineIcons.Check, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
