package com.belterix.ui.theme

import androidx.compose.runtime.Composable

object BelteRixThemeExtras {
    val colors: BelteRixExtendedColors
        /**
         * Outside BelteRixTheme this returns the Unspecified defaults, not a real palette.
         */
        @Composable get() = LocalBelteRixExtendedColors.current
}
