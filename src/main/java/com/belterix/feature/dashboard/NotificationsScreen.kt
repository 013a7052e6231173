/*
 * Renders the notification strings the caller supplies under a translated heading, in the order
 * given.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belterix.ui.i18n.LocalBelteRixI18n

/** The shell's notifications as given, or a line saying there are none. */
@Composable
internal fun NotificationsScreen(notifications: List<String>) {
    val i18n = LocalBelteRixI18n.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(i18n.t("common.notifications"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        }
        // The empty line and the rows exclude each other: with an empty list items() adds nothing,
        // so only the heading and this message show.
        if (notifications.isEmpty()) {
            item { Text(i18n.t("notifications.empty"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // No key is given, so rows are tracked by position and duplicate strings are allowed.
        items(notifications) { Text(it) }
    }
}
