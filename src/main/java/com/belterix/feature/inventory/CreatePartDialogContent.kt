/*
 * Renders a form for creating a part: six text fields edit caller-owned MutableState strings, and
 * two buttons either dismiss or confirm. Because the state is hoisted, the caller decides when the
 * values are created, reset or discarded. On confirm, name and sku pass through as typed, while
 * the four numeric fields are parsed, so a blank or unparseable entry reaches onConfirm as null
 * instead of throwing.
 */
package com.belterix.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own; each recomposition shows whatever the caller currently holds in the
 * six states.
 */
internal class CreatePartDialogContent(
    private val nameState: MutableState<String>,
    private val skuState: MutableState<String>,
    private val unitCostState: MutableState<String>,
    private val unitPriceState: MutableState<String>,
    private val minimumStockState: MutableState<String>,
    private val initialStockState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String, String, Double?, Double?, Int?, Int?) -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = "Create Parts", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, label = { Text("Nama Barang") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = skuState.value, onValueChange = { skuState.value = it }, label = { Text("Kode Barang") }, modifier = Modifier.fillMaxWidth())
            // Cost and price accept any text here and are only interpreted on confirm; for example
            // "12.5" becomes 12.5, while "12,5" or "" becomes null.
            OutlinedTextField(value = unitCostState.value, onValueChange = { unitCostState.value = it }, label = { Text("Harga Beli (Inklusif)") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = unitPriceState.value, onValueChange = { unitPriceState.value = it }, label = { Text("Harga Jual") }, modifier = Modifier.fillMaxWidth())
            // Minimum and initial stock are parsed with toIntOrNull on confirm, so "7" gives 7 but
            // "7.0" or "" gives null.
            OutlinedTextField(value = minimumStockState.value, onValueChange = { minimumStockState.value = it }, label = { Text("Minimum Stok") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = initialStockState.value, onValueChange = { initialStockState.value = it }, label = { Text("Jumlah Stok") }, modifier = Modifier.fillMaxWidth())
            // Both buttons use weight 1f, so they split the row width equally.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Batal") }
                // Reads the states when clicked, not when composed, and passes name, sku, cost,
                // price, minimum stock and initial stock in that order.
                Button(onClick = { onConfirm(nameState.value, skuState.value, unitCostState.value.toDoubleOrNull(), unitPriceState.value.toDoubleOrNull(), minimumStockState.value.toIntOrNull(), initialStockState.value.toIntOrNull()) }, modifier = Modifier.weight(1f)) { Text("Simpan") }
            }
        }
    }
}
