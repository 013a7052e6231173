/*
 * Lists the two app languages, each with its short language code.
 */
package com.belterix.ui.i18n

enum class AppLanguage(val code: String) {
    EN("en"),
    BN("bn"),
}
