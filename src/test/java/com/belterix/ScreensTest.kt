package com.belterix

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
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
@Config(qualifiers = "w411dp-h1600dp")
class ScreensTest : ServerTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Another test's activity would still show its screen beside this one's. */
    @After fun closeActivity() { scenario?.close() }

    private fun signedIn() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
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
        // A scroll while the list is still settling can spin for good under the paused clock: scroll only when needed.
        if (compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(text))
        }
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test @Config(qualifiers = "w411dp-h891dp") fun aCustomRangeReportShowsItsTotalAndPagesOn() {
        signedIn()
        compose.onNode(hasText("Report") and hasClickAction()).performClick()
        shows("Custom Range")
        // The range starts a month back, so today's invoices fall in it whatever the zones' dates.
        val from = LocalDate.now(ZoneId.of("Asia/Dhaka")).withDayOfMonth(1)
        tap(from.toString())
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val start = from.minusMonths(1)
        picker.updateDate(start.year, start.monthValue - 1, start.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shows(start.toString())
        // The invoices come once the range is set, so the range card stays in view above an empty report.
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-r","make":"Toyota","model":"Axio","plateNumber":"DHAKA-METRO-KA-10-2030"}""")
        serverCall("POST", "api/v1/inventory/parts", """{"id":"part-r","name":"Filter","unitPrice":100,"initialStockQuantity":100}""")
        // Past one page of fifty.
        repeat(51) {
            serverCall("POST", "api/v1/invoices/direct-sale", """{"vehicleId":"veh-r","items":[{"partId":"part-r","quantity":1}]}""")
        }
        tap("Generate Report")
        shows("BDT 5,100")
        shows("51 invoices found in this range")
        tap("Next")
        shows("Page 2")
    }

    /** Waits for [text], pressing Sync now and then: a sync already running may have pulled before the data existed. */
    private fun syncedUntil(text: String) {
        var polls = 0
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(100)
            val shown = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
            if (!shown && polls++ % 30 == 0) compose.onNodeWithText("Sync").performClick()
            shown
        }
    }

    private fun gone(text: String) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /** Clicks [text] through its click action, wherever the tall screen puts it. */
    private fun press(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    private fun openFromMore(title: String) {
        compose.onNodeWithContentDescription("More").performClick()
        shows(title)
        press(title)
    }

    /** The role ids the server holds for the mechanic. */
    private fun mechanicRoles(): String {
        val users = JSONObject(serverCall("GET", "api/v1/rbac/users")).getJSONArray("items")
        return (0 until users.length()).map(users::getJSONObject).single { it.getString("id") == "user-mechanic" }
            .getJSONArray("roles").toString()
    }

    @Test fun aRoleIsAssignedAndRevokedFromTheUsersScreen() {
        signedIn()
        openFromMore("Users")
        shows("User: ")
        compose.onNode(hasText("User: ", substring = true) and hasClickAction()).performClick()
        shows("mechanic@garage.test")
        compose.onNode(hasText("mechanic@garage.test") and hasClickAction()).performClick()
        compose.onNode(hasText("Role: ", substring = true) and hasClickAction()).performClick()
        shows("CASHIER")
        compose.onNode(hasText("CASHIER") and hasClickAction()).performClick()
        compose.onNode(hasText("Assign Role") and hasClickAction()).performClick()
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); "role-cashier" in mechanicRoles() }
        // The row's revoke takes the role the row shows, the mechanic's first.
        compose.onNodeWithText("Имэйл, үүрэг хайх").performTextReplacement("mechanic@")
        gone("owner@garage.test")
        press("Үүрэг хасах")
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); "role-mechanic" !in mechanicRoles() }
        assertTrue("role-cashier" in mechanicRoles())
    }

    @Test fun aPlateTypedInSearchFindsItsVehicle() {
        signedIn()
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-s1","make":"Honda","model":"Grace","plateNumber":"DHAKA-METRO-GA-11-1111"}""")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-s2","make":"Toyota","model":"Premio","plateNumber":"DHAKA-METRO-GA-22-2222"}""")
        openFromMore("Search Vehicle")
        shows("Plate / Phone / VIN")
        syncedUntil("Dhaka Metro GA-22-2222")
        compose.onNodeWithText("Plate / Phone / VIN").performTextReplacement("DHAKA-METRO-GA-11-1111")
        gone("Dhaka Metro GA-22-2222")
        shows("Dhaka Metro GA-11-1111")
    }

    @Test fun theEngineFilterShowsOnlyEngineJobs() {
        signedIn()
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-e","make":"Toyota","model":"Axio","plateNumber":"DHAKA-METRO-KA-33-3333"}""")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-b","make":"Honda","model":"Fit","plateNumber":"DHAKA-METRO-KA-44-4444"}""")
        serverCall("POST", "api/v1/repair-orders", """{"id":"ro-e","vehicleId":"veh-e","complaint":"Engine overheating","status":"IN_PROGRESS"}""")
        serverCall("POST", "api/v1/repair-orders", """{"id":"ro-b","vehicleId":"veh-b","complaint":"Dent on the door","status":"IN_PROGRESS"}""")
        compose.onAllNodes(hasText("Active Work") and hasClickAction()).onFirst().performClick()
        shows("Job Board")
        syncedUntil("Dent on the door")
        shows("Engine overheating")
        compose.onNode(hasText("Engine") and hasClickAction()).performClick()
        gone("Dent on the door")
        shows("Engine overheating")
    }

    @Test fun theBellOpensTheNotificationsScreen() {
        signedIn()
        compose.onNode(hasText("Report") and hasClickAction()).performClick()
        shows("Custom Range")
        compose.onNodeWithContentDescription("Notifications").performClick()
        shows("No notifications yet.")
        // The shell's route check runs on the frames that follow: the screen must outlast them.
        repeat(50) { compose.mainClock.advanceTimeBy(100) }
        assertTrue(compose.onAllNodes(hasText("No notifications yet.")).fetchSemanticsNodes().isNotEmpty())
    }
}
