/*
 * Keeps the app's sign-in state and small UI settings in encrypted shared preferences: live access
 * and refresh tokens, a cached email and access token for offline sign-in, a short login history,
 * a device id, the last realtime event id, theme and language. Construction runs three steps in
 * order: legacy plain preferences are moved over, then a missing offline cache is rebuilt from the
 * live token, then an empty login history is seeded from that cache. Role, permissions and
 * workshop type are never stored; each read decodes the payload of the current access token.
 * Writes use apply, so they show in memory at once and reach disk later.
 */
package com.belterix.auth

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.theme.ThemeMode
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

class SessionStore(context: Context) {
  private val prefs = createSecurePrefs(context)

  private val legacyPrefs = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)

  /**
   * Order matters: migration must come first so a token from the old store can seed the offline
   * cache, and that cache must exist before login history can be seeded from it.
   */
  init {
    migrateLegacyIfNeeded()
    backfillCachedSessionFromLiveTokenIfNeeded()
    backfillLoginHistoryFromCachedSessionIfNeeded()
  }

  val accessToken: String?
    get() = prefs.getString(KEY_ACCESS_TOKEN, null)

  val refreshToken: String?
    get() = prefs.getString(KEY_REFRESH_TOKEN, null)

  val userRole: String?
    get() = parseRoleFromJwt(accessToken)

  val userPermissions: List<String>
    get() = parsePermissionsFromJwt(accessToken)

  val workshopType: String?
    get() = parseWorkshopTypeFromJwt(accessToken)

  /**
   * True when the refresh token has the offline prefix, as the one set by
   * activateCachedOfflineSession does, or when the access token's sub claim is offline-demo; with
   * no tokens this is false.
   */
  val isOfflineSession: Boolean
    get() {
      val refresh = refreshToken.orEmpty()
      if (refresh.startsWith(OFFLINE_REFRESH_PREFIX)) return true
      val subject = parseJwtPayload(accessToken)?.optString("sub")?.trim()
      return subject == "offline-demo"
    }

  /**
   * Also resets the explicit-logout flag that clear sets, so canAutoResumeOfflineSession can
   * succeed again after this.
   */
  fun setTokens(accessToken: String, refreshToken: String) {
    prefs.edit()
      .putString(KEY_ACCESS_TOKEN, accessToken)
      .putString(KEY_REFRESH_TOKEN, refreshToken)
      .putBoolean(KEY_EXPLICIT_LOGOUT, false)
      .apply()
  }

  fun cacheAuthenticatedSession(email: String, accessToken: String, password: String? = null) {
    val normalizedEmail = email.trim().lowercase(Locale.ROOT)
    val previousEmail = prefs.getString(KEY_CACHED_LOGIN_EMAIL, null)?.trim()?.lowercase(Locale.ROOT)
    val previousPassword = if (previousEmail == normalizedEmail) getCachedLoginPassword() else null
    val editor = prefs.edit()
      .putString(KEY_CACHED_LOGIN_EMAIL, normalizedEmail)
      .putString(KEY_CACHED_ACCESS_TOKEN, accessToken)
    if (password != null) {
      editor.putString(KEY_CACHED_LOGIN_PASSWORD, password)
    } else if (previousEmail != normalizedEmail) {
      editor.remove(KEY_CACHED_LOGIN_PASSWORD)
    }
    editor.apply()

    // History gets the given password, else the one kept for the same email, else an empty string.
    val mergedPassword = password ?: previousPassword.orEmpty()
    upsertLoginHistory(normalizedEmail, mergedPassword)
  }

  /**
   * Needs a non-blank cached email equal to the normalized argument and a non-blank cached token;
   * token expiry is not checked here.
   */
  fun canUseCachedOfflineSession(email: String): Boolean {
    val cachedEmail = prefs.getString(KEY_CACHED_LOGIN_EMAIL, null)
      ?.trim()
      ?.lowercase(Locale.ROOT)
    val normalizedEmail = email.trim().lowercase(Locale.ROOT)
    val cachedToken = prefs.getString(KEY_CACHED_ACCESS_TOKEN, null)
    return !cachedEmail.isNullOrBlank() && cachedEmail == normalizedEmail && !cachedToken.isNullOrBlank()
  }

  fun activateCachedOfflineSession(email: String): Boolean {
    if (!canUseCachedOfflineSession(email)) return false
    val cachedToken = prefs.getString(KEY_CACHED_ACCESS_TOKEN, null) ?: return false
    // This fixed refresh value starts with the offline prefix, which is how isOfflineSession later
    // recognizes the session.
    setTokens(cachedToken, OFFLINE_CACHED_REFRESH_TOKEN)
    return true
  }

  fun hasCachedOfflineSession(): Boolean {
    return !prefs.getString(KEY_CACHED_LOGIN_EMAIL, null).isNullOrBlank() &&
        !prefs.getString(KEY_CACHED_ACCESS_TOKEN, null).isNullOrBlank()
  }

  fun getCachedLoginEmail(): String? = prefs.getString(KEY_CACHED_LOGIN_EMAIL, null)

  fun getCachedLoginPassword(): String? = prefs.getString(KEY_CACHED_LOGIN_PASSWORD, null)

  /**
   * History is stored newest first, so this is the most recent non-demo entry; null when only the
   * demo account or nothing is stored.
   */
  fun getPreferredLoginEmail(): String? = getLoginHistory()
    .firstOrNull { !isDemoAccount(it.email) }
    ?.email

  /**
   * Same entry as getPreferredLoginEmail; the password may be empty when it was recorded without
   * one.
   */
  fun getPreferredLoginPassword(): String? = getLoginHistory()
    .firstOrNull { !isDemoAccount(it.email) }
    ?.password

  fun canAutoResumeOfflineSession(): Boolean {
    return hasCachedOfflineSession() && !prefs.getBoolean(KEY_EXPLICIT_LOGOUT, false)
  }

  fun activateLastCachedOfflineSession(): Boolean {
    val cachedEmail = getCachedLoginEmail() ?: return false
    return activateCachedOfflineSession(cachedEmail)
  }

  /**
   * Generated once and reused afterwards; a blank stored value is replaced.
   */
  fun getOrCreateDeviceId(): String {
    val existing = prefs.getString(KEY_DEVICE_ID, null)
    if (!existing.isNullOrBlank()) return existing
    val created = UUID.randomUUID().toString()
    prefs.edit().putString(KEY_DEVICE_ID, created).apply()
    return created
  }

  /**
   * Removes only live tokens and the event id; cached offline credentials, history, device id and
   * settings remain, so the explicit-logout flag is what stops automatic resume.
   */
  fun clear() {
    prefs.edit()
      .remove(KEY_ACCESS_TOKEN)
      .remove(KEY_REFRESH_TOKEN)
      .remove(KEY_REALTIME_LAST_EVENT_ID)
      .putBoolean(KEY_EXPLICIT_LOGOUT, true)
      .apply()
  }

  var realtimeLastEventId: String?
    get() = prefs.getString(KEY_REALTIME_LAST_EVENT_ID, null)
    set(eventId) {
      prefs.edit().putString(KEY_REALTIME_LAST_EVENT_ID, eventId).apply()
    }

  fun getThemeMode(): ThemeMode {
    val raw = prefs.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name) ?: return ThemeMode.SYSTEM
    // An unknown stored name falls back to SYSTEM instead of throwing.
    return runCatching { ThemeMode.valueOf(raw) }.getOrDefault(ThemeMode.SYSTEM)
  }

  fun setThemeMode(themeMode: ThemeMode) {
    prefs.edit().putString(KEY_THEME_MODE, themeMode.name).apply()
  }

  fun getAppLanguage(): AppLanguage {
    val raw = prefs.getString(KEY_APP_LANGUAGE, AppLanguage.EN.name) ?: return AppLanguage.EN
    // An unknown stored name falls back to EN instead of throwing.
    return runCatching { AppLanguage.valueOf(raw) }.getOrDefault(AppLanguage.EN)
  }

  fun setAppLanguage(language: AppLanguage) {
    prefs.edit().putString(KEY_APP_LANGUAGE, language.name).apply()
  }

  /**
   * AES256-SIV on key names is deterministic, so the same key always maps to the same stored name
   * and lookups work; values use AES256-GCM under a keystore-backed master key.
   */
  private fun createSecurePrefs(context: Context) = run {
    val masterKey = MasterKey.Builder(context)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()

    EncryptedSharedPreferences.create(
      context,
      PREFS,
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
  }

  /**
   * Runs only when the old file holds an access token or device id; blank values are skipped so
   * they never overwrite secure entries, and the old file is then wiped so this runs once.
   */
  private fun migrateLegacyIfNeeded() {
    val hasLegacyData = legacyPrefs.contains(KEY_ACCESS_TOKEN) || legacyPrefs.contains(KEY_DEVICE_ID)
    if (!hasLegacyData) return

    val legacyAccessToken = legacyPrefs.getString(KEY_ACCESS_TOKEN, null)
    val legacyDeviceId = legacyPrefs.getString(KEY_DEVICE_ID, null)
    val legacyRefreshToken = legacyPrefs.getString(KEY_REFRESH_TOKEN, null)

    prefs.edit().apply {
      if (!legacyAccessToken.isNullOrBlank()) putString(KEY_ACCESS_TOKEN, legacyAccessToken)
      if (!legacyRefreshToken.isNullOrBlank()) putString(KEY_REFRESH_TOKEN, legacyRefreshToken)
      if (!legacyDeviceId.isNullOrBlank()) putString(KEY_DEVICE_ID, legacyDeviceId)
    }.apply()

    legacyPrefs.edit().clear().apply()
  }

  /**
   * Rebuilds the cache only when either cached field is blank and the live token names a user; no
   * password is cached on this path.
   */
  private fun backfillCachedSessionFromLiveTokenIfNeeded() {
    val liveToken = prefs.getString(KEY_ACCESS_TOKEN, null)
    val hasCache =
      !prefs.getString(KEY_CACHED_ACCESS_TOKEN, null).isNullOrBlank() &&
        !prefs.getString(KEY_CACHED_LOGIN_EMAIL, null).isNullOrBlank()
    if (hasCache) return
    val email = parseEmailFromJwt(liveToken) ?: return
    cacheAuthenticatedSession(email = email, accessToken = liveToken ?: return)
  }

  /**
   * Runs only when history is empty or unreadable, seeding it with the cached password or an empty
   * one.
   */
  private fun backfillLoginHistoryFromCachedSessionIfNeeded() {
    if (getLoginHistory().isNotEmpty()) return
    val email = getCachedLoginEmail() ?: return
    val normalizedEmail = email.trim().lowercase(Locale.ROOT)
    upsertLoginHistory(normalizedEmail, getCachedLoginPassword().orEmpty())
  }

  private data class LoginMemory(
    val email: String,
    val password: String,
    val updatedAt: Long
  )

  private fun getLoginHistory(): List<LoginMemory> {
    val raw = prefs.getString(KEY_LOGIN_HISTORY, null).orEmpty()
    if (raw.isBlank()) return emptyList()
    /**
     * Malformed JSON gives an empty list rather than an error; entries that are not objects or
     * have a blank email are dropped, and emails are normalized on read.
     */
    return runCatching {
      val values = JSONArray(raw)
      (0 until values.length()).mapNotNull { index ->
        val item = values.optJSONObject(index) ?: return@mapNotNull null
        val email = item.optString("email").trim().lowercase(Locale.ROOT)
        if (email.isBlank()) return@mapNotNull null
        LoginMemory(
          email = email,
          password = item.optString("password"),
          updatedAt = item.optLong("updatedAt")
        )
      }
    }.getOrDefault(emptyList())
  }

  private fun upsertLoginHistory(email: String, password: String) {
    val normalizedEmail = email.trim().lowercase(Locale.ROOT)
    if (normalizedEmail.isBlank()) return

    // The new entry goes first, followed by older entries with a different email, capped so at
    // most MAX_LOGIN_HISTORY remain. Example: five stored plus a new email drops the last listed
    // one; a repeated email just moves to the front with a fresh timestamp.
    val updated = mutableListOf(
      LoginMemory(
        email = normalizedEmail,
        password = password,
        updatedAt = System.currentTimeMillis()
      )
    )
    updated += getLoginHistory()
      .filterNot { it.email == normalizedEmail }
      .take(MAX_LOGIN_HISTORY - 1)

    val values = JSONArray()
    updated.forEach { item ->
      values.put(
        JSONObject()
          .put("email", item.email)
          .put("password", item.password)
          .put("updatedAt", item.updatedAt)
      )
    }

    prefs.edit().putString(KEY_LOGIN_HISTORY, values.toString()).apply()
  }

  private fun isDemoAccount(email: String): Boolean {
    // Compared after trimming and ignoring case.
    return email.trim().equals(DEMO_EMAIL, ignoreCase = true)
  }

  private fun parseRoleFromJwt(token: String?): String? {
    val payload = parseJwtPayload(token) ?: return null
    return payload.optString("role").takeIf { it.isNotBlank() }
  }

  private fun parsePermissionsFromJwt(token: String?): List<String> {
    val payload = parseJwtPayload(token) ?: return emptyList()
    val array = payload.optJSONArray("permissions") ?: return emptyList()
    // Items are read with optString, so non-string values become their text form; blank ones are
    // dropped.
    return (0 until array.length()).mapNotNull { index ->
      array.optString(index).trim().takeIf { it.isNotEmpty() }
    }
  }

  private fun parseWorkshopTypeFromJwt(token: String?): String? {
    val payload = parseJwtPayload(token) ?: return null
    return payload.optString("workshopType").takeIf { it.isNotBlank() }
  }

  private fun parseEmailFromJwt(token: String?): String? {
    val payload = parseJwtPayload(token) ?: return null
    // Claims are tried in this order and the first non-blank one wins.
    val keys = listOf("email", "preferred_username", "username")
    return keys.asSequence().mapNotNull { key ->
      payload.optString(key).takeIf { it.isNotBlank() }
    }.firstOrNull()
  }

  /**
   * Only the middle, payload segment is decoded; the signature segment is not read.
   */
  private fun parseJwtPayload(token: String?): JSONObject? {
    if (token.isNullOrBlank()) return null
    return runCatching {
      val parts = token.split(".")
      // This return leaves parseJwtPayload itself, because runCatching's lambda is inline.
      if (parts.size < 2) return null
      // Convert base64url to standard base64 and restore the stripped padding
      val payload = parts[1]
        .replace('-', '+')
        .replace('_', '/')
      // Length mod 4 of 2 needs two pad characters and 3 needs one; 0 needs none, and 1 is never
      // valid base64, so decoding throws and null is returned. Example: "eyJhIjoxfQ" has 10
      // characters, 10 % 4 = 2, so "==" is appended.
      val padded = when (payload.length % 4) {
        2 -> "$payload=="
        3 -> "$payload="
        else -> payload
      }
      val bytes = Base64.decode(padded, Base64.DEFAULT)
      JSONObject(String(bytes, Charsets.UTF_8))
    }.getOrNull()
  }

  companion object {
    private const val PREFS = "belterix_session_secure"
    private const val LEGACY_PREFS = "belterix_session"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_REALTIME_LAST_EVENT_ID = "realtime_last_event_id"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_CACHED_LOGIN_EMAIL = "cached_login_email"
    private const val KEY_CACHED_LOGIN_PASSWORD = "cached_login_password"
    private const val KEY_CACHED_ACCESS_TOKEN = "cached_access_token"
    private const val KEY_EXPLICIT_LOGOUT = "explicit_logout"
    private const val KEY_APP_LANGUAGE = "app_language"
    private const val KEY_LOGIN_HISTORY = "login_history"
    /**
     * Cap on entries kept by upsertLoginHistory.
     */
    private const val MAX_LOGIN_HISTORY = 5
    /**
     * isOfflineSession treats any refresh token starting with this as offline.
     */
    private const val OFFLINE_REFRESH_PREFIX = "offline-"
    private const val OFFLINE_CACHED_REFRESH_TOKEN = "offline-cached-refresh-token"
    private const val DEMO_EMAIL = "owner@demo.com"
  }
}
