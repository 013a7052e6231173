package com.belterix.feature.auth

import java.io.IOException
import org.json.JSONObject
import retrofit2.HttpException

import com.belterix.ui.i18n.BelteRixI18n

/**
 * Text shown under the login form for a failed sign-in. A server answer whose error envelope
 * carries a message is shown as the server wrote it; otherwise the status picks a translated text. A
 * connection failure never reached the server, so it gets the network text.
 */
internal fun loginErrorMessage(failure: Throwable, i18n: BelteRixI18n): String = when (failure) {
    is HttpException -> {
        // The error body can be read only once; a body that is not JSON counts as no message.
        val serverMessage = runCatching {
            JSONObject(failure.response()?.errorBody()?.string().orEmpty()).optJSONObject("error")?.optString("message")
        }.getOrNull()
        when {
            !serverMessage.isNullOrBlank() -> serverMessage
            failure.code() == 400 || failure.code() == 401 -> i18n.t("login.invalidCredentials")
            failure.code() == 403 -> i18n.t("login.accountUnavailable")
            else -> i18n.t("login.failed")
        }
    }
    is IOException -> i18n.t("login.networkFailed")
    else -> failure.message?.takeIf { it.isNotBlank() } ?: i18n.t("login.failed")
}
