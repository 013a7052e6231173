/*
 * Renders dropdown menu entries inside a column scope, with permission flags deciding which
 * entries appear. Each click writes to Compose state holders owned by the caller and then sets the
 * menu-open flag to false. The add entry selects a quick action, the use and return entries only
 * write a message string, and the create entry raises a dialog flag. The stock gate and the create
 * gate are independent, so either group can show alone, both can show, or neither.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FabMenuItems(
    private val canManageStock: Boolean,
    private val activeAction: MutableState<StockQuickAction?>,
    private val fabMenuOpen: MutableState<Boolean>,
    private val actionResult: MutableState<String>,
    private val canUseFromInventory: Boolean,
    private val canReturnFromInventory: Boolean,
    private val canCreatePart: Boolean,
    private val showCreatePartDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Add, use and return appear together only when stock management is allowed; when it is
        // false, none of the three is rendered.
        if (canManageStock) {
            // Each click lambda is remembered and keyed on the state holders it touches, so it is
            // rebuilt only when one of those objects or flags changes, not when a held value
            // changes.
            DropdownMenuItem(
                text = { Text(addStockLabel) },
                onClick = remember(activeAction, fabMenuOpen) {
                    {
                        activeAction.value = StockQuickAction.ADD
                        fabMenuOpen.value = false
                    }
                },
            )
            DropdownMenuItem(
                text = { Text(useStockLabel) },
                onClick = remember(actionResult, canUseFromInventory, fabMenuOpen) {
                    {
                        // Both branches only write a message and change no stock; the flag just
                        // picks which text is stored.
                        actionResult.value =
                            if (canUseFromInventory) {
                                "Use Stock is enabled from workflow context only."
                            } else {
                                "Use Stock is available from Vehicle Profile or Active Work only."
                            }
                        fabMenuOpen.value = false
                    }
                },
            )
            DropdownMenuItem(
                text = { Text(returnStockLabel) },
                onClick = remember(actionResult, canReturnFromInventory, fabMenuOpen) {
                    {
                        // As with use, this writes only a message, chosen by the return permission
                        // flag.
                        actionResult.value =
                            if (canReturnFromInventory) {
                                "Return Stock requires linked invoice/repair context."
                            } else {
                                "Return Stock is available from Vehicle Work or Sales Invoice only."
                            }
                        fabMenuOpen.value = false
                    }
                },
            )
        }
        if (canCreatePart) {
            DropdownMenuItem(
                text = { Text(createPartLabel) },
                onClick = remember(showCreatePartDialog, fabMenuOpen) {
                    {
                        // The dialog flag and the menu flag are written in the same click, so the
                        // next recomposition sees the dialog open and the menu closed together.
                        showCreatePartDialog.value = true
                        fabMenuOpen.value = false
                    }
                },
            )
        }
    }
}
