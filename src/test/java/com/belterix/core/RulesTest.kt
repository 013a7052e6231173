package com.belterix.core

import com.belterix.core.security.ActionContext
import com.belterix.core.security.GarageAction
import com.belterix.core.security.PermissionEngine
import com.belterix.core.vehicle.normalizeBdPlate
import com.belterix.core.vehicle.parseBdPlateParts
import com.belterix.ui.i18n.AppLanguage
import com.belterix.ui.i18n.BelteRixI18n
import com.belterix.voice.VoiceParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plain rules that the screens rest on: permissions, plates, voice commands and texts. */
class RulesTest {
    @Test fun permissionEngineAllowsAndDeniesByRoleAndPermissions() {
        val mechanic = setOf("repair.read", "repair.update")
        assertTrue(PermissionEngine.can(GarageAction.REPAIR_CHANGE_STATUS, "MECHANIC", mechanic))
        assertFalse(PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, "MECHANIC", mechanic))
        assertTrue(PermissionEngine.can(GarageAction.BILLING_VOID_INVOICE, "OWNER", emptySet()))
        // Stock use needs the repair flow as well as the permission.
        assertFalse(PermissionEngine.can(GarageAction.INVENTORY_USE_STOCK, "MECHANIC", mechanic))
        assertTrue(PermissionEngine.can(GarageAction.INVENTORY_USE_STOCK, "MECHANIC", mechanic, ActionContext(fromRepairFlow = true)))
    }

    @Test fun bdPlateParsesAValidPlateAndKeepsABadOneAsTyped() {
        val parts = parseBdPlateParts("dhaka metro kha ১২-৩৪৫৬")
        assertEquals("DHAKA", parts.city)
        assertEquals("KHA", parts.series)
        assertEquals("DHAKA-METRO-KHA-12-3456", normalizeBdPlate("dhaka metro kha ১২-৩৪৫৬"))
        assertEquals("ABC-12", normalizeBdPlate("abc 12"))
    }

    @Test fun voiceParserKnowsItsThreeCommandsOnly() {
        val payment = VoiceParser.parse("add payment invoice inv-1 amount 12.50 method bkash version 3")!!
        assertEquals("ADD_PAYMENT", payment.action)
        assertEquals(mapOf("invoiceId" to "inv-1", "amount" to "12.50", "method" to "BKASH", "expectedVersion" to "3"), payment.payload)
        assertEquals("FINALIZE_INVOICE", VoiceParser.parse("Finalize invoice inv-1 version 2")!!.action)
        val status = VoiceParser.parse("mark order ro-9 status completed version 4 reason parts fitted")!!
        assertEquals("COMPLETED", status.payload["toStatus"])
        assertEquals("parts fitted", status.payload["reason"])
        assertNull(VoiceParser.parse("add payment invoice inv-1 amount .5 method cash version 1"))
    }

    @Test fun i18nGivesEnglishAndBanglaTextOfAKey() {
        assertEquals("Language", BelteRixI18n(AppLanguage.EN).t("common.language"))
        assertEquals("ভাষা", BelteRixI18n(AppLanguage.BN).t("common.language"))
        assertEquals(
            "This job cannot accept work changes from status CLOSED.",
            BelteRixI18n(AppLanguage.EN).t("activeWork.workChangeLocked", vars = mapOf("status" to "CLOSED")),
        )
        assertEquals("missing.key", BelteRixI18n(AppLanguage.BN).t("missing.key"))
    }
}
