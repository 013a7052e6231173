/*
 * Runs a two-step vehicle registration form: the first step collects the plate and optional owner
 * details, and the second collects make, model, year and VIN. All form values, the current step,
 * the busy flag and the error text live in remembered state inside RegisterVehicleScreen, so going
 * back to the first step keeps what was typed. While the first step is shown, an effect searches
 * for already registered vehicles on each plate change, and tapping a result opens that vehicle
 * instead of registering a new one. Submitting validates the current step, then either moves to
 * the second step or calls onRegister and opens the created vehicle and repair order.
 */
package com.belterix.feature.repair

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belterix.core.vehicle.BdPlateField
import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.feature.dashboard.ExistingVehicleMatchUi
import com.belterix.ui.i18n.LocalBelteRixI18n
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.ui.icons.GarageLineIcons
import com.belterix.ui.theme.BelteRixThemeExtras
import kotlinx.coroutines.launch

@Composable
fun RegisterVehicleScreen(
    workshopType: WorkshopType,
    initialPlate: String = "",
    onRegister: suspend (
        ownerName: String,
        ownerPhone: String,
        make: String,
        model: String,
        vin: String?,
        year: Int?,
        plateNumber: String,
    ) -> FastIntakeResult,
    onSearchExistingVehicles: suspend (String) -> List<ExistingVehicleMatchUi>,
    onBack: () -> Unit,
    onOpenVehicle: (String, String) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val colors = BelteRixThemeExtras.colors
    val i18n = LocalBelteRixI18n.current
    // Keyed on workshopType, so the labels, quick makes and placeholders are rebuilt only when the
    // workshop type changes.
    val config = remember(workshopType) { mobileWorkshopConfig(workshopType) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    var step by remember { mutableIntStateOf(0) }
    var ownerName by remember { mutableStateOf("") }
    var ownerPhone by remember { mutableStateOf("") }
    var make by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    // Keyed on initialPlate, so a new initialPlate replaces the typed plate while every other
    // field keeps its value.
    var plateNumber by remember(initialPlate) { mutableStateOf(initialPlate) }
    var existingMatches by remember { mutableStateOf<List<ExistingVehicleMatchUi>>(emptyList()) }
    var searchingExisting by remember { mutableStateOf(false) }
    var vin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed whenever make changes, so the model suggestions always follow the selected make.
    val availableModels = remember(config, make) { workshopModelsForMake(config, make) }
    val yearOptions = remember { vehicleYearOptions() }
    // The normalized plate is used only for duplicate matching; the raw typed plateNumber is what
    // gets validated and sent to onRegister.
    val strictPlateNumber = remember(plateNumber) { normalizeBdPlate(plateNumber) }
    // True only when the normalized plate has the full five-part form of fullCanonicalPlateRegex,
    // for example "AB-CD-EF-12-3456"; partial input such as "AB-CD" leaves this false.
    val hasStrictPlateForDuplicateMatch = remember(strictPlateNumber) {
        fullCanonicalPlateRegex.matches(strictPlateNumber)
    }

    // While on the owner step, look up already registered vehicles for the typed plate.
    LaunchedEffect(step, plateNumber) {
        // Returning early on the vehicle step means no search runs there, but existingMatches
        // keeps its last value until the effect runs again on step 0.
        if (step != 0) return@LaunchedEffect
        // Because the effect is keyed on plateNumber, each keystroke cancels the running search
        // and starts a new one with the latest text.
        val query = plateNumber.trim()
        if (query.isBlank()) {
            existingMatches = emptyList()
            searchingExisting = false
            return@LaunchedEffect
        }
        searchingExisting = true
        // A failed search is treated as having no matches, so lookup errors never block
        // registration.
        existingMatches = runCatching { onSearchExistingVehicles(query) }.getOrDefault(emptyList())
            .let { matches ->
                if (hasStrictPlateForDuplicateMatch) {
                    // With a complete plate, only exact case-insensitive plate matches are listed;
                    // with a partial plate, every returned match is listed as a suggestion.
                    matches.filter { it.plateNumber.equals(strictPlateNumber, ignoreCase = true) }
                } else {
                    matches
                }
            }
        searchingExisting = false
    }

    fun submitStep() {
        // Clearing the error first means a message from an earlier attempt never outlives a retry
        // that passes validation.
        error = null
        if (step == 0) {
            error = validateOwnerStep(plateNumber, ownerPhone, i18n)
            if (error != null) return
            // The first step only advances the wizard; nothing is saved until the second step
            // passes validation.
            step = 1
            return
        }
        error = validateVehicleStep(make, model, plateNumber, i18n)
        if (error != null) return
        // busy disables the submit button until the coroutine finishes, so a second tap cannot
        // start a duplicate registration.
        busy = true
        scope.launch {
            runCatching {
                // A blank VIN is sent as null and the year as an Int, so "2015" becomes 2015 while
                // "" or non-numeric text becomes null. Owner name and phone are passed exactly as
                // typed.
                onRegister(
                    ownerName,
                    ownerPhone,
                    make,
                    model,
                    vin.trim().takeIf { it.isNotBlank() },
                    year.trim().toIntOrNull(),
                    plateNumber.trim(),
                )
            }.onSuccess { created ->
                busy = false
                // Navigation goes to both the new vehicle and the repair order created with it.
                onOpenVehicle(created.vehicleId, created.repairOrderId)
            }.onFailure {
                // busy is reset on the failure path too, so the user can correct the input and
                // submit again.
                busy = false
                error = i18n.t("register.createFailed")
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .verticalScroll(scroll)
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header row holds the back button beside the workshop-specific title and the
        // subtitle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(onClick = onBack) {
                Icon(GarageLineIcons.Back, contentDescription = i18n.t("common.back"))
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = config.registerLabel,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = colorScheme.onBackground,
                )
                Text(
                    text = i18n.t("register.subtitle"),
                    color = colorScheme.onSurfaceVariant,
                )
            }
        }
        // Scrolls horizontally so the step chips stay reachable on narrow screens.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The owner chip shows as done once the form has moved past step 0; the vehicle chip
            // is never marked done because it is the last step.
            MobileStepChip(i18n.t("register.stepOwner"), step == 0, step > 0)
            MobileStepChip(i18n.t("register.stepVehicle"), step == 1, false)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only steps 0 and 1 are ever set in this screen, so the else branch renders
                // nothing.
                when (step) {
                    0 -> {
                        BdPlateField(
                            plateNumber,
                            { plateNumber = it },
                            config.registrationLabel,
                            Modifier.fillMaxWidth(),
                            true,
                            false,
                            false,
                        )
                        if (searchingExisting) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        if (existingMatches.isNotEmpty()) {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = colors.surfaceElevated),
                            ) {
                                Column(
                                    modifier = Modifier.padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    existingMatches.forEach { match ->
                                        OutlinedButton(
                                            onClick = { onOpenVehicle(match.id, "none") },
                                            modifier = Modifier.fillMaxWidth(),
                                            border = BorderStroke(1.dp, colorScheme.outlineVariant),
                                        ) {
                                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                                Text(
                                                    match.plateNumber,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                    fontWeight = FontWeight.SemiBold,
                                                    color = colorScheme.onSurface,
                                                )
                                                // Joins make and model with a middle dot, for
                                                // example "Toyota · Corolla".
                                                val meta = buildList {
                                                    add(match.make)
                                                    add(match.model)
                                                }.joinToString(" · ")
                                                Text(
                                                    meta,
                                                    color = colorScheme.onSurfaceVariant,
                                                    maxLines = 2,
                                                    overflow = TextOverflow.Ellipsis,
                                                )
                                                // The direct-open hint appears only on a match whose
                                                // plate equals the normalized typed plate, ignoring
                                                // case.
                                                if (match.plateNumber.equals(strictPlateNumber, ignoreCase = true)) {
                                                    Text(
                                                        i18n.t("register.existingHintDirectOpen"),
                                                        color = colorScheme.tertiary,
                                                        style = MaterialTheme.typography.bodySmall,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        OutlinedTextField(
                            value = ownerName,
                            onValueChange = { ownerName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(i18n.t("register.ownerNameOptional")) },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = ownerPhone,
                            onValueChange = { ownerPhone = it.filter { ch -> ch.isDigit() }.take(11) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(i18n.t("register.ownerPhoneOptional")) },
                            singleLine = true,
                        )
                    }

                    1 -> {
                        PresetDropdownField(
                            value = make,
                            onValueChange = { value ->
                                make = value
                                if (workshopModelsForMake(config, value).none { item -> item.equals(model, ignoreCase = true) }) {
                                    model = ""
                                }
                            },
                            suggestions = config.quickMakes,
                            label = i18n.t("register.make"),
                            placeholder = config.makePlaceholder,
                        )
                        PresetDropdownField(
                            value = model,
                            onValueChange = { model = it },
                            suggestions = availableModels,
                            label = i18n.t("register.model"),
                            placeholder = config.modelPlaceholder,
                        )
                        PresetDropdownField(
                            value = year,
                            onValueChange = { year = it },
                            suggestions = yearOptions,
                            label = i18n.t("register.yearOptional"),
                            normalizeInput = { value -> value.filter(Char::isDigit) },
                        )
                        OutlinedTextField(
                            value = vin,
                            onValueChange = { vin = it.filter { ch -> ch.isLetterOrDigit() }.uppercase().take(17) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(i18n.t("register.vinOptional")) },
                            singleLine = true,
                        )
                    }

                    else -> Unit
                }

                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    if (step > 0) {
                        // Going back only changes the step; all typed values stay in their
                        // remembered state.
                        Button(onClick = { step = 0 }, modifier = Modifier.weight(1f)) {
                            Text(i18n.t("register.back"))
                        }
                    }
                    Button(
                        onClick = { submitStep() },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) {
                        // The label shows saving while busy, continue on step 0, and the
                        // workshop's register label on the final step.
                        Text(
                            when {
                                busy -> i18n.t("common.saving")
                                step == 0 -> i18n.t("common.continue")
                                else -> config.registerLabel
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MobileStepChip(label: String, selected: Boolean, done: Boolean) {
    val colors = MaterialTheme.colorScheme
    val bg = when {
        selected -> colors.primaryContainer
        done -> colors.secondaryContainer
        else -> colors.surfaceVariant
    }
    val fg = when {
        selected -> colors.onPrimaryContainer
        done -> colors.onSecondaryContainer
        else -> colors.onSurfaceVariant
    }
    Card(
        shape = RoundedCornerShape(999.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = fg,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Returns the first error message that applies, or null when the owner step may advance. The plate
 * is required and the phone is optional, but a phone that is given must normalize to 01, then a
 * digit from 3 to 9, then eight more digits. For example, "1712345678" becomes "01712345678" and
 * passes, while "01212345678" fails on its third digit.
 */
private fun validateOwnerStep(
    plateNumber: String,
    ownerPhone: String,
    i18n: BelteRixI18n,
): String? = when {
    plateNumber.trim().isBlank() -> i18n.t("register.registrationRequired")
    ownerPhone.trim().isNotBlank() && !normalizePhone(ownerPhone).matches(Regex("^01[3-9]\\d{8}$")) ->
        i18n.t("register.validPhoneRequired")

    else -> null
}

/**
 * Checks make, then model, then plate, and reports only the first missing one. The plate is
 * checked again because it was entered on the earlier step.
 */
private fun validateVehicleStep(
    make: String,
    model: String,
    plateNumber: String,
    i18n: BelteRixI18n,
): String? = when {
    make.trim().isBlank() -> i18n.t("register.makeRequired")
    model.trim().isBlank() -> i18n.t("register.modelRequired")
    plateNumber.trim().isBlank() -> i18n.t("register.registrationRequired")
    else -> null
}

// Brings numbers with an 88/880 country prefix or a missing leading zero into the local 0XXXXXXXXXX form.
private fun normalizePhone(value: String): String {
    // Traced examples: "8801712345678" (13 digits) gives "01712345678", "881712345678" (12 digits)
    // gives the same result, and "1712345678" (10 digits) gets a leading zero.
    val digits = value.filter(Char::isDigit)
    return when {
        digits.startsWith("880") && digits.length == 13 -> "0${digits.drop(3)}"
        digits.startsWith("88") && digits.length == 12 -> "0${digits.drop(2)}"
        digits.startsWith("0") -> digits
        // Digit strings that match none of the rules above fall through to the trimmed original
        // text, which can still contain non-digits, so the phone pattern check rejects them.
        digits.length == 10 -> "0$digits"
        else -> value.trim()
    }
}

/**
 * Matches exactly five hyphen-separated parts: three runs of upper-case letters, then two digits,
 * then four digits.
 */
private val fullCanonicalPlateRegex = Regex("^[A-Z]+-[A-Z]+-[A-Z]+-\\d{2}-\\d{4}$")
