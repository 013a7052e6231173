/*
 * Lists the three theme choices: follow the system, force light, or force dark.
 */
package com.belterix.ui.theme

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
