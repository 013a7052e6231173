/*
 * Renders the localized "common.cancel" text as the body of a row-scoped composable, using the
 * composer and changed flags that Compose passes in. When the flags and the composer allow
 * skipping, it skips its group; otherwise it draws the text, bracketed by trace start and end
 * calls only while tracing is active.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import com.belterix.ui.i18n.BelteRixI18n

private class ActiveWorkCancelLabel(
    private val i18n: BelteRixI18n,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        var markerValue = changed
        if (markerValue and 0x00000051 != 0x00000010 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(3789535, markerValue, -1, "com.belterix.feature.repair.ActiveWorkScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActiveWorkScreen.kt:2510)")
            }
            TextKt.Text__4IGK_g(i18n.t("common.cancel"), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Reached only when skipping is allowed, so the text emitted earlier stays in place.
            composer.skipToGroupEnd()
        }
    }
}
