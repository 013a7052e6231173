/*
 * Draws a horizontally scrolling row of four category chips (all, engine, body and gas/CNG) bound
 * to one shared MutableState. Each chip is marked selected when categoryFilter.value equals its
 * category. Reading that value during composition makes the row recompose whenever the state
 * changes.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.icons.GarageLineIcons

internal class RepairFilterRow(
  private val i18n: BelteRixI18n,
  private val categoryFilter: MutableState<RepairBoardCategory>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // The scroll state is remembered, so the row keeps its scroll offset across recompositions.
    Row(
      modifier = Modifier.horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Each handler is remembered and keyed on the state object, so it is created once per state
      // instance rather than on every recomposition; the All chip passes null where the other
      // chips pass an icon.
      RepairBoardChip(
        i18n.t("repairs.all"),
        categoryFilter.value == RepairBoardCategory.ALL,
        null,
        onClick = remember(categoryFilter) { SetAllCategory(categoryFilter) },
      )
      RepairBoardChip(
        i18n.t("repairs.engine"),
        categoryFilter.value == RepairBoardCategory.ENGINE,
        GarageLineIcons.ActiveJobs,
        remember(categoryFilter) { SetEngineCategory(categoryFilter) },
      )
      RepairBoardChip(
        i18n.t("repairs.body"),
        categoryFilter.value == RepairBoardCategory.BODY,
        GarageLineIcons.Vehicles,
        remember(categoryFilter) { SetBodyCategory(categoryFilter) },
      )
      RepairBoardChip(
        i18n.t("repairs.gasCng"),
        categoryFilter.value == RepairBoardCategory.GAS_CNG,
        GarageLineIcons.Parts,
        remember(categoryFilter) { SetGasCngCategory(categoryFilter) },
      )
    }
  }
}
