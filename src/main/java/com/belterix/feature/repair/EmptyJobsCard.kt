/*
 * Shows the localized no-jobs message in a white rounded card as one lazy list item; the instance
 * holds the translator and color scheme, so the list only has to invoke it.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.belterix.ui.i18n.BelteRixI18n

internal class EmptyJobsCard(
  private val i18n: BelteRixI18n,
  private val scheme: ColorScheme,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Card(
      shape = RoundedCornerShape(18.dp),
      colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
      // The text color follows the supplied scheme, but the card background stays fixed white
      // whatever the theme.
      Text(
        text = i18n.t("repairs.noJobs"),
        modifier = Modifier.padding(16.dp),
        color = scheme.onSurfaceVariant,
      )
    }
  }
}
