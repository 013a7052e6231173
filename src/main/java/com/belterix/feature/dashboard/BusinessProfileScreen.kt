/*
 * Shows the garage profile form: eight text fields keyed on the incoming profile, plus saving and
 * message states that outlive it. Saving is delegated to SaveProfileAction, which receives every
 * field state, the onSave callback and currentProfile. The save button is disabled while saving is
 * set, and its label is built from the same flag.
 */
package com.belterix.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belterix.ui.i18n.LocalBelteRixI18n

/**
 * Editor of the garage's business profile, the details printed on invoices. The fields start from
 * the given profile (blank when none is loaded yet) and follow it when a new one arrives; saving
 * sends all eight fields and shows the outcome below them.
 */
@Composable
fun BusinessProfileScreen(
    profile: GarageProfileUi?,
    onSave: suspend (name: String, legalName: String, address: String, phone: String, secondaryPhone: String, logoUrl: String, taxId: String, invoiceNote: String) -> GarageProfileUi,
) {
    val i18n = LocalBelteRixI18n.current
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()

    // Keyed on profile, and Compose compares keys with equals. When a profile that is not equal to
    // the last one arrives, this state and every field below are recreated from it. Any unsaved
    // edits are lost; for example, a name typed but not yet saved reverts to the new profile's
    // name.
    val currentProfile = remember(profile) { mutableStateOf(profile) }
    // orEmpty turns both a missing profile and a null field into an empty string, so every field
    // starts as a string and never as null.
    val name = remember(profile) { mutableStateOf(profile?.name.orEmpty()) }
    val legalName = remember(profile) { mutableStateOf(profile?.legalName.orEmpty()) }
    val address = remember(profile) { mutableStateOf(profile?.address.orEmpty()) }
    val phone = remember(profile) { mutableStateOf(profile?.phone.orEmpty()) }
    val secondaryPhone = remember(profile) { mutableStateOf(profile?.secondaryPhone.orEmpty()) }
    val logoUrl = remember(profile) { mutableStateOf(profile?.logoUrl.orEmpty()) }
    val taxId = remember(profile) { mutableStateOf(profile?.taxId.orEmpty()) }
    val invoiceNote = remember(profile) { mutableStateOf(profile?.invoiceNote.orEmpty()) }
    // No key here, so the saving flag and the last message survive a profile change; an old
    // outcome stays on screen after the fields reset.
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    // fillMaxSize comes before verticalScroll, so the column fills the screen and scrolls when the
    // fields are taller than it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(i18n.t("businessProfile.title"), style = MaterialTheme.typography.titleLarge, color = scheme.onSurface)
        // Shows the name from currentProfile, not the edited name field, so typing does not change
        // this line.
        currentProfile.value?.let { Text(it.name, color = scheme.onSurfaceVariant) }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(i18n.t("businessProfile.updateTitle"), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(value = name.value, onValueChange = NameChanged(name), label = { Text(i18n.t("businessProfile.name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = legalName.value, onValueChange = LegalNameChanged(legalName), label = { Text(i18n.t("businessProfile.legalName")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Address, like the invoice note below, is not singleLine, so it accepts several
                // lines.
                OutlinedTextField(value = address.value, onValueChange = AddressChanged(address), label = { Text(i18n.t("businessProfile.address")) }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = phone.value, onValueChange = PhoneChanged(phone), label = { Text(i18n.t("businessProfile.phone")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = secondaryPhone.value, onValueChange = SecondaryPhoneChanged(secondaryPhone), label = { Text(i18n.t("businessProfile.secondaryPhone")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = logoUrl.value, onValueChange = LogoUrlChanged(logoUrl), label = { Text(i18n.t("businessProfile.logoUrl")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = taxId.value, onValueChange = TaxIdChanged(taxId), label = { Text(i18n.t("businessProfile.taxId")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = invoiceNote.value, onValueChange = InvoiceNoteChanged(invoiceNote), label = { Text(i18n.t("businessProfile.invoiceNote")) }, modifier = Modifier.fillMaxWidth())
                // Every message uses the same color, whatever the outcome of the save.
                message.value?.let { Text(it, color = scheme.primary) }
                // The arguments are positional and the eight field states share one type, so
                // swapping two of them would still compile and save each value under the other
                // field.
                Button(
                    onClick = SaveProfileAction(scope, saving, message, onSave, name, legalName, address, phone, secondaryPhone, logoUrl, taxId, invoiceNote, i18n, currentProfile),
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The label is built here on each recomposition from saving, unlike
                    // LoginScreen, which builds its labels before the layout.
                    with(SaveButtonLabel(i18n, saving)) { invoke() }
                }
            }
        }
    }
}
