/*
 * Renders a settings hub in Jetpack Compose from plain parameters and callbacks; it keeps no state
 * of its own. MoreHubScreen turns the garage profile and the sync figures into display strings and
 * a status, then builds five setting sections as SettingsSectionUi and SettingsRowUi values. A
 * fixed header sits above a lazy list that holds a profile card, a data status card and one card
 * per section. SettingsSectionCard draws each section's rows through SettingsRow. Every tap is
 * passed straight to a caller callback, so navigation, refreshing, language changes and logout all
 * happen in the caller.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.icons.GarageLineIcons
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Reads only the i18n object from the composition local and uses no remembered state. A change to
 * any parameter therefore recomposes the screen and rebuilds every derived string and the section
 * list. Language changes reach the screen only when the caller passes a new appLanguage.
 */
@Composable
internal fun MoreHubScreen(
    appLanguage: AppLanguage,
    garageProfile: GarageProfileUi?,
    canSearch: Boolean,
    canRegister: Boolean,
    canCustomers: Boolean,
    canVehicles: Boolean,
    canUsers: Boolean,
    canSales: Boolean,
    canStock: Boolean,
    canRepairs: Boolean,
    pendingSyncCount: Int,
    conflictSyncCount: Int,
    syncRealtimeConnected: Boolean,
    syncLastReason: String?,
    syncLastAtMs: Long?,
    syncLastSucceeded: Boolean,
    syncLastError: String?,
    syncLastScope: String,
    onBack: () -> Unit,
    onLanguageChanged: (AppLanguage) -> Unit,
    onRefreshData: () -> Unit,
    onOpenDashboard: () -> Unit,
    onOpenBusinessProfile: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenCustomers: () -> Unit,
    onOpenVehicles: () -> Unit,
    onOpenUsers: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenSales: () -> Unit,
    onOpenStock: () -> Unit,
    onOpenRepairs: () -> Unit,
    onLogout: () -> Unit,
) {
    // Every visible label on this screen goes through i18n.t with a key, so the text follows the
    // language the composition local currently provides.
    val i18n = LocalBelteRixI18n.current
    // A null timestamp shows the localized never text. Any other value is formatted as a
    // wall-clock time, so epoch 0 in a UTC zone reads "00:00".
    val syncLastText = syncLastAtMs?.let { formatSyncTime(it) } ?: i18n.t("syncDiag.never")
    // True only when all three conditions hold. With 3 pending, 0 conflicts and a successful last
    // sync it is false, and the status circle turns amber.
    val syncOk = conflictSyncCount == 0 && syncLastSucceeded && pendingSyncCount == 0
    // takeIf with isNotBlank treats a name of only spaces the same as a missing one, so both fall
    // back to the fixed brand text.
    val businessName = garageProfile?.name?.takeIf { it.isNotBlank() } ?: "BelteRix"
    // Falls back in order from legal name to phone to a localized placeholder. Each step skips
    // blank values, so a blank legal name with phone "017" shows "017".
    val userName = garageProfile?.legalName?.takeIf { it.isNotBlank() }
        ?: garageProfile?.phone?.takeIf { it.isNotBlank() }
        ?: i18n.t("settings.profileUser")
    // The branch order decides which state wins when several hold. With 1 conflict and 5 pending
    // the title reads as an error, not as syncing, because the error check comes first.
    val syncTitle = when {
        // A failed last sync counts as an error even when nothing is pending or conflicting.
        conflictSyncCount > 0 || !syncLastSucceeded -> i18n.t("shell.syncError")
        // This branch is reached only when there are no conflicts and the last sync succeeded.
        pendingSyncCount > 0 -> i18n.t("shell.syncing")
        else -> i18n.t("settings.allGood")
    }

    // The five sections are built in display order on every recomposition. Only the business
    // section uses listOfNotNull, so the rows dropped by takeIf vanish from that card instead of
    // leaving gaps. The language row shows the localized Bangla word when appLanguage is BN and
    // "EN" otherwise. Rows in the app-settings and security sections route to onOpenAppearance,
    // except logout, which is the only row marked destructive.
    val rows = listOf(
        SettingsSectionUi(
            title = i18n.t("settings.appSettings"),
            icon = GarageLineIcons.Settings,
            accent = Color(0xFF16A34A),
            accentBg = Color(0xFFECFDF3),
            rows = listOf(
                SettingsRowUi(
                    icon = GarageLineIcons.Search,
                    title = i18n.t("settings.language"),
                    subtitle = i18n.t("settings.languageSubtitle"),
                    value = if (appLanguage == AppLanguage.BN) i18n.t("common.bangla") else "EN",
                    destructive = false,
                    onTap = onOpenAppearance,
                ),
                SettingsRowUi(
                    icon = GarageLineIcons.More,
                    title = i18n.t("settings.notifications"),
                    subtitle = i18n.t("settings.notificationsSubtitle"),
                    value = i18n.t("settings.on"),
                    destructive = false,
                    onTap = onOpenAppearance,
                ),
                SettingsRowUi(
                    icon = GarageLineIcons.Settings,
                    title = i18n.t("settings.darkMode"),
                    subtitle = i18n.t("settings.darkModeSubtitle"),
                    value = i18n.t("settings.off"),
                    destructive = false,
                    onTap = onOpenAppearance,
                ),
            ),
        ),
        SettingsSectionUi(
            title = i18n.t("settings.dataUpdate"),
            icon = GarageLineIcons.History,
            accent = Color(0xFF2563EB),
            accentBg = Color(0xFFEEF6FF),
            rows = listOf(
                SettingsRowUi(
                    icon = GarageLineIcons.History,
                    title = i18n.t("settings.refreshTitle"),
                    subtitle = i18n.t("settings.refreshSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onRefreshData,
                ),
                SettingsRowUi(
                    icon = GarageLineIcons.StockControl,
                    title = i18n.t("settings.offlineData"),
                    subtitle = i18n.t("settings.offlineDataSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onRefreshData,
                ),
            ),
        ),
        SettingsSectionUi(
            title = i18n.t("settings.businessSettings"),
            icon = GarageLineIcons.Invoice,
            accent = Color(0xFFD97706),
            accentBg = Color(0xFFFFFAEB),
            rows = listOfNotNull(
                SettingsRowUi(
                    icon = GarageLineIcons.Invoice,
                    title = i18n.t("settings.businessInfo"),
                    subtitle = i18n.t("settings.businessInfoSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenBusinessProfile,
                ),
                SettingsRowUi(
                    icon = GarageLineIcons.Payment,
                    title = i18n.t("settings.chargeSettings"),
                    subtitle = i18n.t("settings.chargeSettingsSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenSales,
                ),
                // Users and search show only when the shell's flag for them holds.
                SettingsRowUi(
                    icon = GarageLineIcons.Customer,
                    title = i18n.t("more.usersTitle"),
                    subtitle = i18n.t("more.usersSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenUsers,
                ).takeIf { canUsers },
                SettingsRowUi(
                    icon = GarageLineIcons.Search,
                    title = i18n.t("more.searchTitle"),
                    subtitle = i18n.t("more.searchSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenSearch,
                ).takeIf { canSearch },
            ),
        ),
        SettingsSectionUi(
            title = i18n.t("settings.security"),
            icon = GarageLineIcons.Logout,
            accent = Color(0xFFDC2626),
            accentBg = Color(0xFFFEF2F2),
            rows = listOf(
                SettingsRowUi(
                    icon = GarageLineIcons.Delivered,
                    title = i18n.t("settings.pin"),
                    subtitle = i18n.t("settings.pinSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenAppearance,
                ),
                SettingsRowUi(
                    icon = GarageLineIcons.Logout,
                    title = i18n.t("common.logout"),
                    subtitle = i18n.t("settings.logoutSubtitle"),
                    value = null,
                    destructive = true,
                    onTap = onLogout,
                ),
            ),
        ),
        SettingsSectionUi(
            title = i18n.t("settings.help"),
            icon = GarageLineIcons.More,
            accent = Color(0xFF7C3AED),
            accentBg = Color(0xFFF5F3FF),
            rows = listOf(
                SettingsRowUi(
                    icon = GarageLineIcons.Customer,
                    title = i18n.t("settings.helpCenter"),
                    subtitle = i18n.t("settings.helpCenterSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenDashboard,
                ),
                SettingsRowUi(
                    icon = GarageLineIcons.Check,
                    title = i18n.t("settings.about"),
                    subtitle = i18n.t("settings.aboutSubtitle"),
                    value = null,
                    destructive = false,
                    onTap = onOpenDashboard,
                ),
            ),
        ),
    )

    // The header is placed in the Column outside the LazyColumn, so it stays fixed at the top
    // while the cards below scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F6F5)),
    ) {
        SettingsHeader(
            appLanguage = appLanguage,
            onBack = onBack,
            onLanguageChanged = onLanguageChanged,
            onOpenAppearance = onOpenAppearance,
        )
        // spacedBy puts 10dp between cards, and the 12dp bottom padding keeps the last card off
        // the screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The profile card comes first. Its call to action opens the same
            // onOpenBusinessProfile as the business info row further down.
            item {
                // The subtitle receives the resolved user name, which is never empty because of
                // the placeholder fallback above.
                SettingsProfileCard(
                    businessName = businessName,
                    subtitle = userName,
                    cta = i18n.t("settings.editBusiness"),
                    onOpen = onOpenBusinessProfile,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // The status card comes second, above all section cards.
            item {
                // The card receives both the derived title and ok flag and the raw counts and
                // reasons, because its optional detail line needs the raw values.
                SettingsDataStatusCard(
                    title = i18n.t("settings.dataUpdate"),
                    statusTitle = syncTitle,
                    syncOk = syncOk,
                    lastSyncText = syncLastText,
                    realtimeConnected = syncRealtimeConnected,
                    pendingSyncCount = pendingSyncCount,
                    syncLastReason = syncLastReason,
                    syncLastError = syncLastError,
                    syncLastScope = syncLastScope,
                    onRefreshData = onRefreshData,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Adds one lazy item per section. The items have no key, so Compose tracks them by
            // position; a section appearing or disappearing shifts the identity of those after it.
            rows.forEach { section ->
                item {
                    // Each card gets the same 16dp side inset as the two cards above, so all cards
                    // line up.
                    SettingsSectionCard(
                        section = section,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }
}

/**
 * A 64dp bar with the back button on the left, a title that takes the free width, then the
 * language toggle and a settings button on the right.
 */
@Composable
private fun SettingsHeader(
    appLanguage: AppLanguage,
    onBack: () -> Unit,
    onLanguageChanged: (AppLanguage) -> Unit,
    onOpenAppearance: () -> Unit,
) {
    // The title is the only text in the header that depends on i18n; the toggle labels are fixed
    // strings.
    val i18n = LocalBelteRixI18n.current
    // Padding is applied after the fixed height, so the 64dp includes the 8dp top and bottom
    // insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before clickable, so the tap ripple follows the rounded 12dp corners of the
        // 40dp touch area.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null contentDescription; the clickable box around it carries no label
            // either.
            Icon(
                imageVector = GarageLineIcons.Back,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF111827),
            )
        }
        // weight(1f) lets the title take all space left after the fixed-size controls, pushing
        // them to the right edge.
        Text(
            text = i18n.t("settings.title"),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = 25.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 30.sp,
        )
        // The header toggle calls onLanguageChanged directly, whereas the language row in the list
        // goes to onOpenAppearance.
        SettingsLanguageToggle(selected = appLanguage, onLanguageChanged = onLanguageChanged)
        // Keeps a 10dp gap between the toggle and the settings button.
        Spacer(Modifier.width(10.dp))
        // Same 40dp rounded tap target as the back button, bound to onOpenAppearance.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onOpenAppearance),
            contentAlignment = Alignment.Center,
        ) {
            // The header uses the same Settings icon as the app-settings section.
            Icon(
                imageVector = GarageLineIcons.Settings,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF111827),
            )
        }
    }
}

/**
 * Two equal pills inside a rounded frame. The highlight comes only from selected, so it moves only
 * after the caller feeds back the new language.
 */
@Composable
private fun SettingsLanguageToggle(
    selected: AppLanguage,
    onLanguageChanged: (AppLanguage) -> Unit,
) {
    // The order of modifiers matters. clip before background keeps the white fill inside the
    // corners, the border is drawn on the 108dp frame, and padding comes last to inset the pills
    // by 4dp on each side. That leaves 100dp by 30dp of room, so each pill is 50dp wide and its
    // 32dp height request is capped to 30dp.
    Row(
        modifier = Modifier
            .width(108.dp)
            .height(38.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(BorderStroke(1.dp, Color(0xFFD1D5DB)), RoundedCornerShape(20.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the pill that is already selected still calls onLanguageChanged with the current
        // language, so the caller must tolerate the repeat.
        SettingsLanguagePill(
            label = "EN",
            selected = selected == AppLanguage.EN,
            modifier = Modifier.weight(1f),
            onClick = { onLanguageChanged(AppLanguage.EN) },
        )
        // The label is a fixed Bangla-script string and does not go through i18n, so it reads the
        // same in both languages.
        SettingsLanguagePill(
            label = "বাংলা",
            selected = selected == AppLanguage.BN,
            modifier = Modifier.weight(1f),
            onClick = { onLanguageChanged(AppLanguage.BN) },
        )
    }
}

/**
 * A selected pill has a green fill and white text; an unselected pill is transparent with grey
 * text.
 */
@Composable
private fun SettingsLanguagePill(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first so its weight applies. clip precedes background and
    // clickable so both the fill and the ripple are rounded.
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFF16A34A) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only the text colour reacts to selected; size and weight stay fixed so the pills do not
        // shift width.
        Text(
            text = label,
            color = if (selected) Color.White else Color(0xFF374151),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 17.sp,
        )
    }
}

/**
 * A white card showing the business name, one subtitle line and a call-to-action row.
 */
@Composable
private fun SettingsProfileCard(
    businessName: String,
    subtitle: String,
    cta: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // shadowElevation 5dp is higher than the 3dp of the other cards, so this card is drawn raised
    // above them.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 5.dp,
    ) {
        // heightIn keeps the card at least 98dp tall with short text, but lets it grow if the text
        // scales up.
        Row(
            modifier = Modifier
                .heightIn(min = 98.dp)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A circular 58dp avatar tile with a fixed person icon; no image from the profile is
            // used.
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFDDF5E8)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is tinted in the same green as the call-to-action text.
                Icon(
                    imageVector = GarageLineIcons.Customer,
                    contentDescription = null,
                    modifier = Modifier.size(27.dp),
                    tint = Color(0xFF16A34A),
                )
            }
            // weight(1f) gives the text column the width left after the avatar and the 16dp gap,
            // which lets the ellipsis apply.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // A long business name is cut to one line with an ellipsis instead of growing the
                // card.
                Text(
                    text = businessName,
                    color = Color(0xFF111827),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle is limited to one line in the same way.
                Text(
                    text = subtitle,
                    color = Color(0xFF6B7280),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Separates the identity lines from the action row.
                HorizontalDivider(color = Color(0xFFEEF2F7))
                // Only this row is clickable, not the whole card, so taps on the name or avatar do
                // nothing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpen),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) pushes the arrow to the far right of the row.
                    Text(
                        text = cta,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF16A34A),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                    )
                    // The arrow is a text glyph, not an icon, so it scales with font size.
                    Text(
                        text = "→",
                        color = Color(0xFF374151),
                        fontSize = 21.sp,
                        lineHeight = 21.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shows sync health: a status headline, the last update time, the connection state, an optional
 * scope and reason line, and a refresh button.
 */
@Composable
private fun SettingsDataStatusCard(
    title: String,
    statusTitle: String,
    syncOk: Boolean,
    lastSyncText: String,
    realtimeConnected: Boolean,
    pendingSyncCount: Int,
    syncLastReason: String?,
    syncLastError: String?,
    syncLastScope: String,
    onRefreshData: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The connection and reason texts are built here with template variables passed to i18n.t.
    val i18n = LocalBelteRixI18n.current
    // The card's 3dp shadow matches the section cards.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 3.dp,
    ) {
        // A 10dp gap separates the card title from the inner tinted panel.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The title text is passed in, and the caller uses the same key as the data-update
            // section.
            Text(
                text = title,
                color = Color(0xFF111827),
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
            )
            // The inner panel always uses the light green background. Only the status circle
            // changes colour with syncOk.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFFF2FBF5))
                    .padding(14.dp),
            ) {
                // Stacks the status row, the info row, the optional reason line and the button
                // with 10dp gaps.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Places the status circle beside the status title.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Color is built from an ARGB Long: green when syncOk, amber otherwise.
                        // The pair with 3 pending therefore shows amber.
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(Color(if (syncOk) 0xFF16A34A else 0xFFD97706)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The check icon is drawn in both states; only the circle colour
                            // signals trouble.
                            Icon(GarageLineIcons.Check, null, tint = Color.White, modifier = Modifier.size(21.dp))
                        }
                        // statusTitle is the localized error, syncing or all-good text chosen by
                        // the caller.
                        Text(
                            text = statusTitle,
                            color = Color(0xFF111827),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 23.sp,
                        )
                    }
                    // Puts the time and connection texts on one line. Long translations are not
                    // ellipsized here, so they can crowd the row.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Fills the "time" variable with the HH:mm text or the never text, for
                        // example "12:05".
                        Text(
                            text = "◷ ${i18n.t("settings.lastUpdate", vars = mapOf("time" to lastSyncText))}",
                            color = Color(0xFF6B7280),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                        // The status word comes from realtimeConnected, choosing between the
                        // connected and offline keys before it is inserted as the "status"
                        // variable.
                        Text(
                            text = "⌁ ${i18n.t("settings.internet", vars = mapOf("status" to i18n.t(if (realtimeConnected) "settings.connected" else "settings.offline")))}",
                            color = Color(0xFF6B7280),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    // The line shows when anything is pending or when the last error is non-blank.
                    // With 0 pending and an error of "   " it stays hidden. syncLastError only
                    // decides visibility; its text is not shown.
                    if (pendingSyncCount > 0 || !syncLastError.isNullOrBlank()) {
                        // A null reason is replaced by the localized none text. The scope is
                        // passed as given and not translated.
                        Text(
                            text = i18n.t("settings.scopeReason", vars = mapOf("scope" to syncLastScope, "reason" to (syncLastReason ?: i18n.t("syncDiag.none")))),
                            color = Color(0xFF6B7280),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // An outlined, transparent button bound to the same onRefreshData as the
                    // refresh rows in the list. The click is set on the Surface modifier.
                    Surface(
                        modifier = Modifier
                            .height(40.dp)
                            .clickable(onClick = onRefreshData),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.Transparent,
                        border = BorderStroke(1.5.dp, Color(0xFF16A34A)),
                    ) {
                        // fillMaxHeight with center alignment keeps the label vertically centred
                        // in the 40dp button.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Reuses the refresh row's title key, so the button and that row read
                            // the same.
                            Text(
                                text = i18n.t("settings.refreshTitle"),
                                color = Color(0xFF16A34A),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the section's icon tile in its accent colours, its title in the accent colour, and then
 * its rows.
 */
@Composable
private fun SettingsSectionCard(section: SettingsSectionUi, modifier: Modifier = Modifier) {
    // A white rounded card, matching the status card.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 3.dp,
    ) {
        // Top alignment keeps the icon tile level with the title as the row list grows.
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The tile uses accentBg and the icon uses accent, so each section keeps its own
            // colour pair.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(section.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                // The tile is 48dp, which is the same width the dividers are indented by.
                Icon(
                    imageVector = section.icon,
                    contentDescription = null,
                    modifier = Modifier.size(27.dp),
                    tint = section.accent,
                )
            }
            // weight(1f) lets titles and rows fill the width beside the tile.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // The section title is drawn in the accent colour.
                Text(
                    text = section.title,
                    color = section.accent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp,
                )
                // Rows are drawn in list order. An empty row list leaves only the title, and no
                // dividers are drawn.
                section.rows.forEachIndexed { index, row ->
                    SettingsRow(row)
                    // Draws a divider only between rows, never after the last. With 3 rows you get
                    // 2 dividers.
                    if (index != section.rows.lastIndex) {
                        // The divider is indented 48dp from the start of the row column.
                        HorizontalDivider(color = Color(0xFFEEF2F7), modifier = Modifier.padding(start = 48.dp))
                    }
                }
            }
        }
    }
}

/**
 * A 54dp row that is clickable across its full width. destructive turns the icon and title red.
 */
@Composable
private fun SettingsRow(row: SettingsRowUi) {
    // The fixed height combined with one-line texts keeps every row the same height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clickable(onClick = row.onTap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon tint follows destructive, with red for logout.
        Icon(
            imageVector = row.icon,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (row.destructive) Color(0xFFDC2626) else Color(0xFF374151),
        )
        // weight(1f) gives the texts the space left after the icon, the value and the chevron, so
        // they ellipsize before pushing those out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title is one line with an ellipsis, in red when destructive.
            Text(
                text = row.title,
                color = if (row.destructive) Color(0xFFDC2626) else Color(0xFF111827),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle uses a smaller grey font and is limited to one line.
            Text(
                text = row.subtitle,
                color = Color(0xFF6B7280),
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null value draws nothing, so rows without a value show only the chevron at the right.
        row.value?.let {
            // The value text has no line limit, unlike the title and subtitle.
            Text(
                text = it,
                color = Color(0xFF4B5563),
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        // The chevron is a text glyph drawn on every row, including logout.
        Text(
            text = "›",
            color = Color(0xFF9CA3AF),
            fontSize = 24.sp,
            lineHeight = 24.sp,
        )
    }
}

/**
 * A new formatter is built on each call with the device's current default zone. Only 24-hour hours
 * and minutes are kept, so the date is dropped and yesterday's 09:30 looks the same as today's.
 * For example, 3 600 000 ms in a UTC zone gives "01:00".
 */
private fun formatSyncTime(epochMs: Long): String =
    DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMs))
