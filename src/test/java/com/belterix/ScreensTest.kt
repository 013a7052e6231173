package com.belterix

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Report, Users, Search, the repairs board and the notifications bell, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest : ServerTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun signedIn() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Email").performTextReplacement("owner@garage.test")
        compose.onNodeWithText("Password").performTextReplacement("owner123")
        compose.onNodeWithText("Sign In").performClick()
        shows("Garage Control Panel")
    }

    /** Frames advance by hand: the shell's animations never let the clock settle on its own. */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the newest list to [text] and taps it. */
    private fun tap(text: String) {
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(text))
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test fun aCustomRangeReportShowsItsTotalAndPagesOn() {
        signedIn()
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-r","make":"Toyota","model":"Axio","plateNumber":"DHAKA-METRO-KA-10-2030"}""")
        serverCall("POST", "api/v1/inventory/parts", """{"id":"part-r","name":"Filter","unitPrice":100,"initialStockQuantity":100}""")
        // Past one page of fifty.
        repeat(51) {
            serverCall("POST", "api/v1/invoices/direct-sale", """{"vehicleId":"veh-r","items":[{"partId":"part-r","quantity":1}]}""")
        }
        compose.onNode(hasText("Report") and hasClickAction()).performClick()
        shows("Custom Range")
        // The range starts a month back, so today's invoices fall in it whatever the zones' dates.
        val from = LocalDate.now(ZoneId.of("Asia/Dhaka")).withDayOfMonth(1)
        tap(from.toString())
        compose.mainClock.advanceTimeBy(500)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val start = from.minusMonths(1)
        picker.updateDate(start.year, start.monthValue - 1, start.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shows(start.toString())
        tap("Generate Report")
        shows("BDT 5,100")
        shows("51 invoices found in this range")
        tap("Next")
        shows("Page 2")
    }
}
