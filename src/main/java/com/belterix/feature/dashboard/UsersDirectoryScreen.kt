/*
 * Renders a scrollable directory of team users. The list is filtered by search text and role,
 * topped by count tiles, and offers activate and revoke-role buttons that appear only when
 * matching permission strings are held. All screen state lives in remembered values inside
 * UsersDirectoryScreen, and the private composables below it only draw what they are handed. Each
 * action runs the caller's suspend callback in the composition's coroutine scope. It sets a shared
 * busy flag that disables every action button until the call finishes, and writes its result to a
 * single message or error slot. Filtering is recomputed only when the user list, query or role
 * filter changes.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belterix.ui.i18n.LocalBelteRixI18n
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Order matters: RoleFilterChips puts the first three entries on one row and the rest on a second
 * row. "ALL" is the sentinel that UsersDirectoryScreen treats as no role filter at all.
 */
private val roleFilters = listOf("ALL", "ADMIN", "MANAGER", "RECEPTION", "MECHANIC", "ACCOUNTANT")

@Composable
fun UsersDirectoryScreen(
    users: List<TeamUserUi>,
    roles: List<TeamRoleUi>,
    userPermissions: Set<String>,
    onSetActive: suspend (String, Boolean) -> Unit,
    onAssignRole: suspend (String, String) -> Unit,
    onRevokeRole: suspend (String, String) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var roleFilter by remember { mutableStateOf("ALL") }
    // Keyed on users, so a new user list (by equality) resets the selection to its first id, and
    // an empty list gives the empty string. These holders are passed whole to UserCardItem rather
    // than unwrapped.
    val selectedUserId = remember(users) { mutableStateOf(users.firstOrNull()?.id.orEmpty()) }
    val selectedRoleId = remember(roles) { mutableStateOf(roles.firstOrNull()?.id.orEmpty()) }
    // message, error and busy are shared by every action on the screen; only one of each exists,
    // so a later action overwrites an earlier action's result.
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Permission checks are exact string matches against the given set. A missing permission
    // removes the matching button or card from the layout rather than disabling it.
    val canActivateUser = "user.activate" in userPermissions
    val canAssignRole = "user.role.assign" in userPermissions
    val canRevokeRole = "user.role.revoke" in userPermissions

    val filtered = remember(users, query, roleFilter) {
        // Search ignores case and surrounding spaces. The haystack is the email and the role's
        // display label joined by a space, so the query " Mech " becomes "mech" and matches a
        // MECHANIC user through "mechanic". The role filter compares the raw role string ignoring
        // case, and a user is kept only when both conditions hold.
        val needle = query.trim().lowercase(Locale.ROOT)
        users.filter { user ->
            val byRole = roleFilter == "ALL" || user.role.equals(roleFilter, ignoreCase = true)
            val bySearch = needle.isBlank() || listOf(user.email, roleLabel(user.role)).joinToString(" ").lowercase(Locale.ROOT).contains(needle)
            byRole && bySearch
        }
    }
    // Counted over all users, not the filtered list, and recomputed on every recomposition rather
    // than remembered.
    val activeCount = users.count(TeamUserUi::isActive)

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            AppPageTitle("Директорийн çөгжмөл", "Хэрэглэгч танд", Modifier.fillMaxWidth())
        }
        item {
            SmartSearchBox(
                value = query,
                onValueChange = { query = it },
                label = "Имэйл, үүрэг хайх",
            )
        }
        item {
            AppSectionCard(title = "Хэрэглэгчийн төлөвүүд", subtitle = "хайлт ба хэрэглэгчийн төлөв") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    UserMetricTile(
                        label = "Нийт хэрэглэгч",
                        value = users.size.toString(),
                        modifier = Modifier.weight(1f),
                    )
                    UserMetricTile(
                        label = "Идэвхтэй",
                        value = activeCount.toString(),
                        modifier = Modifier.weight(1f),
                    )
                    // Only this tile reflects the current search text and role filter.
                    UserMetricTile(
                        label = "Шүүлтүүр",
                        value = filtered.size.toString(),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        item {
            AppSectionCard(
                title = "Хэрэглэгчийн төлөв",
                subtitle = "хайлт ба хэрэглэгчийн төлөв",
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    UsersAttentionChip(
                        label = "Туршилт идэвхтэй",
                        count = users.count { it.isActive },
                    )
                    UsersAttentionChip(
                        label = "Үйлдэл шаардлагатай",
                        count = users.count { !it.isActive },
                    )
                }
            }
        }
        item {
            RoleFilterChips(current = roleFilter, onSelect = { roleFilter = it })
        }
        // The assignment item needs both a user and a role to pick from, so it is omitted when
        // either list is empty. This also means the remembered selections start from a real first
        // id whenever the item is shown.
        if (canAssignRole && users.isNotEmpty() && roles.isNotEmpty()) {
            item {
                UserCardItem(users, selectedUserId, roles, selectedRoleId, busy, scope, error, message, onAssignRole)(this)
            }
        }
        // Reading the state values here makes the list recompose when an action sets or clears
        // them; a null value adds no item.
        error.value?.let { item { ErrorBanner(it) } }
        message.value?.let { item { MessageBanner(it) } }
        if (filtered.isEmpty()) {
            item { EmptyUsersMessage() }
        }
        // Keys are user ids, so ids must be unique within the filtered list, because a lazy list
        // rejects duplicate keys. Stable keys also keep each row attached to its user when
        // filtering removes or reorders rows.
        items(filtered, key = { it.id }) { user ->
            AppInfoRowCard {
                Text(user.email, fontSize = 15.sp)
                Spacer(Modifier.size(4.dp))
                RoleLabelText(user)()
                Spacer(Modifier.size(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (canActivateUser) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // Set before the callback and cleared after it in the same
                                    // coroutine, so every action button stays disabled until this
                                    // call returns or throws. The previous error is cleared so a
                                    // stale failure does not stay on screen during the new
                                    // attempt.
                                    busy.value = true
                                    error.value = null
                                    // Requests the opposite of the isActive value captured when
                                    // this row was composed. The success text is chosen from that
                                    // same captured value, so a user who was active gets the
                                    // deactivated message.
                                    runCatching { onSetActive(user.id, !user.isActive) }
                                        .onSuccess {
                                            message.value = if (user.isActive) "Хэрэглэгч идэвхгүй боллоо" else "Хэрэглэгч идэвхжлээ"
                                        }
                                        .onFailure { error.value = it.message }
                                    busy.value = false
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (user.isActive) Color(0xfff1aaab) else Color(0xfff63d4a),
                            ),
                        ) { Text(if (user.isActive) "Идэвхгүй" else "Идэвхжүүлэх") }
                    }
                    if (canRevokeRole) {
                        Button(
                            onClick = {
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    // Revokes the role string currently shown on this row, for
                                    // this row's user id.
                                    runCatching { onRevokeRole(user.id, user.role) }
                                        .onSuccess { message.value = "Үүрэг хасагдлаа" }
                                        .onFailure { error.value = it.message }
                                    busy.value = false
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xff50657a)),
                        ) { Text("Үүрэг хасах") }
                    }
                }
            }
        }
    }
}

@Composable
private fun RoleFilterChips(current: String, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // take(3) and drop(3) split the six filters into two rows of three equal-width chips.
        // current is compared exactly, so it must use the same uppercase spelling as roleFilters.
        roleFilters.take(3).forEach { role ->
            FilterChip(
                selected = current == role,
                onClick = { onSelect(role) },
                label = { Text(roleLabel(role)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        roleFilters.drop(3).forEach { role ->
            FilterChip(
                selected = current == role,
                onClick = { onSelect(role) },
                label = { Text(roleLabel(role)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun UserMetricTile(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
private fun UsersAttentionChip(label: String, count: Int) {
    // A non-zero count uses the highlight colour pair and zero uses the neutral pair, so the chip
    // only stands out when there is something to count.
    val (background, content) = if (count > 0) {
        Color(0xFFFEF3C7) to Color(0xFF92400E)
    } else {
        Color(0xFFE2E8F0) to Color(0xFF475569)
    }
    Box(
        modifier = Modifier
            .background(color = background, shape = RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            text = "$label: $count",
            color = content,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Matching uses a locale-independent uppercase, so "admin" and "ADMIN" both become "Admin". An
 * unknown role such as "driver" is returned unchanged, in its original casing. The search filter
 * matches against these labels as well as the email.
 */
internal fun roleLabel(role: String): String {
    return when (role.uppercase(Locale.ROOT)) {
        "ALL" -> "All"
        "ADMIN" -> "Admin"
        "MANAGER" -> "Manager"
        "RECEPTION" -> "Reception"
        "MECHANIC" -> "Mechanic"
        "ACCOUNTANT" -> "Accountant"
        else -> role
    }
}

@Composable
private fun AppPageTitle(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun SmartSearchBox(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}

/** A titled card; the content is laid out in a column below the title and subtitle. */
@Composable
private fun AppSectionCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.size(8.dp))
            // content runs inside this padded Column after a fixed 8dp gap, with ColumnScope as
            // its receiver.
            content()
        }
    }
}

@Composable
private fun AppInfoRowCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The caller's content becomes the Column body directly, so its children stack vertically
        // inside the 12dp padding.
        Column(modifier = Modifier.padding(12.dp), content = content)
    }
}

@Composable
private fun ErrorBanner(text: String) {
    // The background is applied before the padding, so the rounded error fill covers the padded
    // area around the text, not just the glyphs.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(12.dp))
            .padding(12.dp),
    )
}

@Composable
private fun MessageBanner(text: String) {
    // Uses the same modifier order as ErrorBanner so both banners have identical size and shape
    // and differ only in colour.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
            .padding(12.dp),
    )
}

/** Shown when no user matches the search text and role filter. */
@Composable
private fun EmptyUsersMessage() {
    // Unlike the rest of the screen, which writes its text inline, this message comes from the
    // i18n holder in the composition local, looked up under "users.empty".
    val i18n = LocalBelteRixI18n.current
    Text(
        text = i18n.t("users.empty"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}
