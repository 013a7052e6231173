/*
 * Drives the Sales tab of MainActivity through Compose, against the per-test server from
 * ServerTest, and then checks the server's own records. Tests sign in as the owner and plant
 * vehicles, repair orders or parts with serverCall. They walk the Counter or Direct Sale screens
 * with click, which taps the first clickable node bearing a text. All waits step the paused
 * Compose clock 100 ms at a time. shows waits for screen text, showsAfterSync presses Sync until
 * planted data is listed, serverHolds polls the server's JSON, and started takes the next Intent
 * the activity fires. objects turns a JSON array into a list for the asserts.
 */
package com.belterix

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** The Sales tab's hub through MainActivity: the Counter's billing queues and the Direct Sale. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** A tall screen: the new invoice's panel with its payment editor stays in view. */
@Config(qualifiers = "w411dp-h1600dp")
class SalesTest : ServerTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * This stores the scenario so that started and closeActivity can reach it, and stops the clock
     * so that only the helpers move time.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.mainClock.autoAdvance = false }

    /** The activity goes with its test: a later test's screen size must not reach it. */
    @After fun closeActivity() { scenario?.close() }

    /** Frames advance by hand: the shell's animations never let the clock settle on its own. */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [text], syncing now and then for what was put on the server behind the app's back. */
    private fun showsAfterSync(text: String) {
        var polls = 0
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(100)
            val shown = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            // Sync is pressed on the first miss and then every 30 polls, or 3 s of clock time.
            // Matching here is exact, unlike shows.
            if (!shown && polls++ % 30 == 0) compose.onNodeWithText("Sync").performClick()
            shown
        }
    }

    /** The next activity that the screen starts. */
    private fun started(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns from Robolectric's record. Each call
        // to started therefore consumes one intent, and the next call waits for a newer one.
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); scenario!!.onActivity { intent = shadowOf(it).nextStartedActivity }; intent != null }
        return intent!!
    }

    /**
     * onFirst picks the first match in semantics order when several rows carry the same button.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /** Until the server's answer at [path] holds. */
    private fun serverHolds(path: String, done: (String) -> Boolean) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        // Each poll hands the body of a GET to done, stepping the clock in between so the app's
        // own work can advance.
        done(serverCall("GET", path))
    }

    private fun signInToSales() {
        launch()
        compose.onNodeWithText("Email").performTextReplacement("owner@garage.test")
        compose.onNodeWithText("Password").performTextReplacement("owner123")
        compose.onNodeWithText("Sign In").performClick()
        shows("Garage Control Panel")
    }

    /**
     * JSONArray offers no list view, so indices 0 until length are mapped to objects.
     * JSONException is thrown if json is not an array.
     */
    private fun objects(json: String) = JSONArray(json).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    @Test fun theCounterInvoicesACompletedJobCollectsItsDueAndDeliversIt() {
        signInToSales()
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-9","make":"Toyota","model":"Premio","plateNumber":"DHAKA-METRO-GA-77-1122"}""")
        serverCall("POST", "api/v1/repair-orders", """{"id":"ro-9","vehicleId":"veh-9","complaint":"Oil change","status":"IN_PROGRESS"}""")
        // One labour line of quantity 1 at 500 gives the order its value.
        serverCall("POST", "api/v1/repair-orders/ro-9/items", """{"expectedVersion":1,"type":"LABOR","description":"Oil change labour","quantity":1,"unitPrice":500}""")
        serverCall("PATCH", "api/v1/repair-orders/ro-9/status", """{"toStatus":"COMPLETED","expectedVersion":1}""")
        click("Sales")
        shows("Sales Billing")
        // The completed order was made behind the app's back, so Sync is pressed until its row
        // offers Generate Invoice.
        showsAfterSync("Generate Invoice")

        click("Generate Invoice")
        shows("Done: invoice created")
        // optString gives empty text for an invoice without a repairOrderId instead of throwing.
        serverHolds("api/v1/invoices") { json -> objects(json).any { it.optString("repairOrderId") == "ro-9" && it.getString("status") == "UNPAID" } }
        // One unit at 500 leaves 500.00 due.
        shows("Due BDT 500.00")
        // A row leaves its queue once its step is done, so each step is seen by the next row.
        click("Collect Payment")
        showsAfterSync("Mark Delivered")
        click("Mark Delivered")

        // single throws unless exactly one invoice belongs to ro-9.
        val invoice = objects(serverCall("GET", "api/v1/invoices")).single { it.optString("repairOrderId") == "ro-9" }
        assertEquals("PAID", invoice.getString("status"))
        // paidAmount is parsed from a string and compared within 0.001, so 500 and 500.00 both
        // pass.
        assertEquals(500.0, invoice.getString("paidAmount").toDouble(), 0.001)
        serverHolds("api/v1/repair-orders") { json -> objects(json).single { it.getString("id") == "ro-9" }.getString("status") == "DELIVERED" }
    }

    @Test fun aDirectSaleSellsPartsToAQuickCreatedPlateAndIsPaidWithADiscount() {
        signInToSales()
        // Both parts start with 10 in stock, the baseline for the stock check at the end.
        serverCall("POST", "api/v1/inventory/parts", """{"id":"part-oil","name":"Engine Oil","unitCost":700,"unitPrice":900,"initialStockQuantity":10}""")
        serverCall("POST", "api/v1/inventory/parts", """{"id":"part-filter","name":"Oil Filter","unitCost":250,"unitPrice":350,"initialStockQuantity":10}""")
        click("Sales")
        shows("Sales Billing")
        click("Direct Sale")
        shows("Add Part")
        // The plate is typed in lower case, and the Create offer is expected upper-cased.
        compose.onNodeWithText("Plate").performTextReplacement("dhaka-metro-ha-11-2233")
        shows("Create \"DHAKA-METRO-HA-11-2233\"")
        click("Create \"DHAKA-METRO-HA-11-2233\"")
        shows("Selected: DHAKA-METRO-HA-11-2233")

        click("Add Part")
        // The parts exist only on the server, so the picker syncs until Engine Oil appears.
        showsAfterSync("Engine Oil")
        click("Engine Oil")
        shows("Engine Oil added")
        click("Add Another Part")
        shows("Oil Filter")
        click("Oil Filter")
        shows("Oil Filter added")
        // The first Quantity field is set to 2, and the due of 1800.00 checked later equals 2 ×
        // 900 for Engine Oil.
        compose.onAllNodesWithText("Quantity").onFirst().performTextReplacement("2")
        // Index 1 is the second clickable Delete, which removes the Oil Filter line.
        compose.onAllNodes(hasText("Delete") and hasClickAction())[1].performClick()
        // Half a second of frames lets the removal take effect before no Oil Filter text may
        // remain.
        compose.mainClock.advanceTimeBy(500)
        assertEquals(0, compose.onAllNodes(hasText("Oil Filter")).fetchSemanticsNodes().size)

        click("Generate Invoice")
        shows("INV-")
        shows("Due BDT 1800.00")
        click("Collect Payment")
        shows("Negotiated discount")
        // 1750 plus the 100 discount would cover 1850 against 1800 due, so the app must refuse it.
        compose.onNodeWithText("Amount").performTextReplacement("1750")
        compose.onNodeWithText("Negotiated discount (optional)").performTextReplacement("100")
        click("Save")
        // Over what is due after the discount: refused before anything reaches the server.
        shows("Collected amount cannot exceed due amount")
        // 1700 plus 100 settles the 1800 exactly.
        compose.onNodeWithText("Amount").performTextReplacement("1700")
        click("Save")
        shows("Payment collected")

        // single holds because this direct sale is the only invoice on the fresh server.
        val invoice = objects(serverCall("GET", "api/v1/invoices")).single()
        assertEquals("PAID", invoice.getString("status"))
        assertEquals(1700.0, invoice.getString("paidAmount").toDouble(), 0.001)
        assertEquals(100.0, invoice.getString("discountAmount").toDouble(), 0.001)
        val stock = objects(serverCall("GET", "api/v1/inventory/parts")).associate { it.getString("id") to it.getInt("currentStock") }
        // Engine Oil drops from 10 to 8 for the two sold, and the deleted filter stays at 10.
        assertEquals(mapOf("part-oil" to 8, "part-filter" to 10), stock)

        // The paid invoice's PDF is previewed, printed or shared, and sent to WhatsApp; Finish ends the sale.
        click("Preview")
        // The started intent carries the real one in EXTRA_INTENT, as a chooser does, and its
        // action is what is checked.
        assertEquals(Intent.ACTION_VIEW, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        click("Print / Share PDF")
        assertEquals(Intent.ACTION_SEND, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // One share sheet, not one more for the file's making.
        shows("Invoice ready to print or share")
        scenario!!.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }
        click("Send PDF to WhatsApp")
        // The WhatsApp intent targets that app's package directly.
        assertEquals("com.whatsapp", started().`package`)
        click("Finish")
        shows("Direct sale completed successfully")
    }

    @Test fun aDirectSaleWithNoLinesIsRefused() {
        signInToSales()
        click("Sales")
        shows("Sales Billing")
        click("Direct Sale")
        shows("Add Part")
        compose.onNodeWithText("Plate").performTextReplacement("DHAKA-METRO-HA-44-5566")
        shows("Create \"DHAKA-METRO-HA-44-5566\"")
        click("Create \"DHAKA-METRO-HA-44-5566\"")
        shows("Selected: DHAKA-METRO-HA-44-5566")
        click("Generate Invoice")
        shows("Add at least one part to continue")
        // An empty array on the server shows that no invoice was made.
        assertEquals(0, JSONArray(serverCall("GET", "api/v1/invoices")).length())
    }
}
