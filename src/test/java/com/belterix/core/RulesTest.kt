/*
 * Plain JVM tests with no Robolectric runner. They cover PermissionEngine, Bangladeshi plate
 * parsing, VoiceParser, the i18n lookup, SyncOrchestrator's queuing of syncs and the double-tap
 * guards of Start Job and Add Parts. The guards and the orchestrator run on runTest's virtual
 * clock. Their callbacks are lambdas that record calls, so each test counts what ran after both
 * taps or both requests.
 */
package com.belterix.core

import androidx.compose.runtime.mutableStateOf
import com.belterix.core.security.ActionContext
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.core.vehicle.parseBdPlateParts
import com.belterix.feature.repair.ActiveWorkScreenAddPartAction
import com.belterix.feature.repair.RepairOrderUi
import com.belterix.feature.repair.SelectedWorkPartDraftUi
import com.belterix.feature.repair.StartJobSubmitAction
import com.belterix.feature.repair.WorkPartOptionUi
import com.belterix.sync.SyncOrchestrator
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.voice.VoiceParser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plain rules that the screens rest on: permissions, plates, voice commands, sync plans, the start-job and add-parts guards and texts. */
class RulesTest {
    @Test fun permissionEngineAllowsAndDeniesByRoleAndPermissions() {
        val mechanic = setOf("repair.read", "repair.update")
        assertTrue(PermissionEngine.can(GarageAction.REPAIR_CHANGE_STATUS, "MECHANIC", mechanic))
        assertFalse(PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, "MECHANIC", mechanic))
        // OWNER passes with an empty permission set, so for this action the role alone is enough.
        assertTrue(PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, "OWNER", emptySet()))
        // Stock use needs the repair flow as well as the permission.
        assertFalse(PermissionEngine.can(GarageAction.INVENTORY_USE_STOCK, "MECHANIC", mechanic))
        assertTrue(PermissionEngine.can(GarageAction.INVENTORY_USE_STOCK, "MECHANIC", mechanic, ActionContext(fromRepairFlow = true)))
    }

    @Test fun bdPlateParsesAValidPlateAndKeepsABadOneAsTyped() {
        // Bangla digits in the input come out as ASCII digits, as the normalized plate shows.
        val parts = parseBdPlateParts("dhaka metro kha ১২-৩৪৫৬")
        assertEquals("DHAKA", parts.city)
        assertEquals("KHA", parts.series)
        assertEquals("DHAKA-METRO-KHA-12-3456", normalizeBdPlate("dhaka metro kha ১২-৩৪৫৬"))
        // "abc 12" fits no plate pattern, so it is only upper-cased and joined with a hyphen, with
        // no city or series.
        assertEquals("ABC-12", normalizeBdPlate("abc 12"))
    }

    @Test fun voiceParserKnowsItsThreeCommandsOnly() {
        val payment = VoiceParser.parse("add payment invoice inv-1 amount 12.50 method bkash version 3")!!
        assertEquals("ADD_PAYMENT", payment.action)
        // The method is upper-cased, while the amount stays as the typed text "12.50" rather than
        // a number.
        assertEquals(mapOf("invoiceId" to "inv-1", "amount" to "12.50", "method" to "BKASH", "expectedVersion" to "3"), payment.payload)
        // "Finalize" with a capital is accepted, so command words are matched regardless of case.
        assertEquals("FINALIZE_INVOICE", VoiceParser.parse("Finalize invoice inv-1 version 2")!!.action)
        val status = VoiceParser.parse("mark order ro-9 status completed version 4 reason parts fitted")!!
        assertEquals("COMPLETED", status.payload["toStatus"])
        // Everything after "reason" becomes the reason.
        assertEquals("parts fitted", status.payload["reason"])
        // ".5" has no digit before the point, so the whole command is rejected and parse gives
        // null.
        assertNull(VoiceParser.parse("add payment invoice inv-1 amount .5 method cash version 1"))
    }

    /** A full sync asked for while a narrower one runs waits for it and then runs, rather than counting as done. */
    @Test fun aFullSyncAskedForDuringAnEntitySyncRunsAfterIt() = runTest {
        val entitySyncHeld = CompletableDeferred<Unit>()
        var fullSyncs = 0
        val orchestrator = SyncOrchestrator(
            scope = this,
            performFullSync = { fullSyncs++ },
            performWorkshopDeltaSync = { entitySyncHeld.await() },
            performDirectorySync = {},
            performInventorySync = {},
            refreshSnapshot = {},
        )
        // This event starts the workshop delta sync, which stays parked on entitySyncHeld until it
        // is completed.
        orchestrator.onRealtimeEvent("repair.changed")
        // One second of virtual time passes, so the manual refresh arrives while the delta sync is
        // under way.
        advanceTimeBy(1_000)
        orchestrator.onManualRefresh()
        runCurrent()
        entitySyncHeld.complete(Unit)
        advanceUntilIdle()
        // Exactly one full sync runs: none is lost to the running delta sync, and none is doubled.
        assertEquals(1, fullSyncs)
    }

    /** Two taps on Start Job's confirm, the second before the first's work has begun, open one job. */
    @Test fun aSecondTapOnStartJobOpensNoSecondJob() = runTest {
        val opened = mutableListOf<String>()
        val submit = StartJobSubmitAction(
            "veh-1", BelteRixI18n(AppLanguage.EN), this, mutableStateOf(null), mutableStateOf(false),
            { _, issue -> opened += issue }, mutableStateOf("Brake noise"), mutableStateOf(true),
        )
        // Both calls happen before advanceUntilIdle, so the first call's launched work has not
        // started yet. The guard must already block the second call at this point.
        submit()
        submit()
        advanceUntilIdle()
        assertEquals(listOf("Brake noise"), opened)
    }

    /** Two taps on Add Parts' save, the second before the first's work has begun, record the part once. */
    @Test fun aSecondTapOnAddPartsRecordsThePartOnce() = runTest {
        val recorded = mutableListOf<String>()
        // Status IN_PROGRESS at version 1, matching the status and version holders passed to the
        // action.
        val repair = RepairOrderUi("ro-1", "veh-1", "Brake noise", null, "NORMAL", "IN_PROGRESS", 1, null, null, null, null, null, createdAt = 0L)
        val save = ActiveWorkScreenAddPartAction(
            BelteRixI18n(AppLanguage.EN), this, mutableStateOf(null),
            mutableStateOf(listOf(SelectedWorkPartDraftUi("part-1", "Brake pad", "", "1", "1200"))), mutableStateOf(""),
            listOf(WorkPartOptionUi("part-1", "Brake pad", null, null, 5, "1200")), { emptyList() }, repair, { _, _, _, _ -> }, {},
            { null }, mutableStateOf(1), mutableStateOf("IN_PROGRESS"), { 1 }, { emptyList() }, mutableStateOf(emptyList()),
            { _, _, _, _, partId, _, _, _ -> recorded += partId }, mutableStateOf(emptyList()), mutableStateOf(true), mutableStateOf(""),
        )
        save()
        save()
        advanceUntilIdle()
        // As with Start Job, the second save comes before any launched work runs, so only the
        // synchronous guard can stop it.
        assertEquals(listOf("part-1"), recorded)
    }

    @Test fun i18nGivesEnglishAndBanglaTextOfAKey() {
        assertEquals("Language", BelteRixI18n(AppLanguage.EN).t("common.language"))
        assertEquals("ভাষা", BelteRixI18n(AppLanguage.BN).t("common.language"))
        assertEquals(
            "This job cannot accept work changes from status CLOSED.",
            BelteRixI18n(AppLanguage.EN).t("activeWork.workChangeLocked", vars = mapOf("status" to "CLOSED")),
        )
        // A key with no text comes back unchanged as the key itself.
        assertEquals("missing.key", BelteRixI18n(AppLanguage.BN).t("missing.key"))
    }
}
