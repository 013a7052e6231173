/*
 * Draws a header row for a lazy list, with a title on one side and a scan button on the other,
 * coloured from the given scheme. Tapping the button builds scan options and passes them to the
 * activity result launcher supplied by the caller. The scan result goes to that launcher's
 * callback, not to this class. If the launch throws, the error is caught and its text is written
 * to the shared message state.
 */
package com.belterix.feature.inventory

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belterix.ui.icons.GarageLineIcons
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class StockOverviewItem(
    private val scheme: ColorScheme,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val actionResult: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // SpaceBetween pushes the title and the button to opposite ends of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Stock Overview",
                color = scheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            IconButton(
                onClick = {
                    val options = ScanOptions()
                    options.setPrompt("Scan part barcode")
                    options.setBeepEnabled(false)
                    options.setOrientationLocked(true)
                    runCatching { scanLauncher.launch(options) }
                        .onFailure { error -> actionResult.value = error.message ?: "Unable to launch scanner" }
                },
            ) {
                Icon(imageVector = GarageLineIcons.Search, contentDescription = "Search / Scan", tint = scheme.onSurface)
            }
        }
    }
}
