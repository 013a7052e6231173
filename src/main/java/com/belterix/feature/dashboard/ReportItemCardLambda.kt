package com.belterix.feature.dashboard

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.BelteRixI18n

import kotlinx.coroutines.CoroutineScope

/** Renders one invoice of the report list as a full-width rounded card. */
internal class ReportItemCardLambda(
    private val items: List<ReportInvoiceUi>,
    private val scheme: ColorScheme,
    private val i18n: BelteRixI18n,
    private val scope: CoroutineScope,
    private val onOpenInvoicePdf: suspend (ReportInvoiceUi) -> Result<String>,
    private val context: Context,
    private val invoiceOpenError: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The function type's receiver becomes the first parameter, so the LazyItemScope arrives here
     * as scope.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, otherwise this lookup throws.
        val ui = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = scheme.surface),
        ) {
            // The invoke parameter named scope shadows the CoroutineScope property, so the
            // qualified reference is needed to pass the coroutine scope rather than the
            // LazyItemScope.
            ReportInvoiceCardContent(
                ui = ui,
                i18n = i18n,
                scheme = scheme,
                scope = this@ReportItemCardLambda.scope,
                onOpenInvoicePdf = onOpenInvoicePdf,
                context = context,
                invoiceOpenError = invoiceOpenError,
            )
        }
    }
}
