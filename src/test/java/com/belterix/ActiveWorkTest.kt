package com.belterix

import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import android.content.Intent
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Active Work through MainActivity: a job from its labour and parts to its invoice, payment and close, as the server sees it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class ActiveWorkTest : ServerTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.mainClock.autoAdvance = false }

    /** The screen's work in flight ends with it, not in the next test. */
    @After fun closeActivity() { scenario?.close() }

    /**
     * Frames advance by hand: the shell's animations never let the clock settle on its own. A dialog's window
     * lays out on the looper's frames, which run only as the looper's clock moves too.
     */
    private fun frame() {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun shows(text: String) = compose.waitUntil(60_000) {
        frame()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun picture(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity { activity ->
        File("target", name).outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun pulled(domain: String) = serverCall("GET", "api/v1/sync/pull?updated_after=&domains=$domain")

    /** Waits until the server's [domain] rows satisfy [check], frames running meanwhile. */
    private fun serverHolds(domain: String, check: (String) -> Boolean) {
        var frames = 0
        compose.waitUntil(90_000) {
            frame()
            // Work still queued on the device goes out with the next sync: ask for one now and then.
            if (frames % 100 == 99) compose.onNode(hasText("Sync") and hasClickAction()).performClick()
            frames++ % 10 == 0 && check(pulled(domain))
        }
    }

    /** The next activity that the screen starts, frames running until it does. */
    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        compose.waitUntil(60_000) { frame(); scenario.onActivity { intent = shadowOf(it).nextStartedActivity }; intent != null }
        return intent!!
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** The sheet is drawn over the screen, after it: its button is the last one of that name. */
    private fun dialogButton(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast()

    /** Signs in, puts a job in repair and two stocked parts on the server, and opens the job's Active Work. */
    private fun openActiveWork(): ActivityScenario<MainActivity> {
        val scenario = launch()
        field("Email").performTextReplacement("owner@garage.test")
        field("Password").performTextReplacement("owner123")
        compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
        shows("Garage Control Panel")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-9","make":"Toyota","model":"Axio","plateNumber":"DHAKA-METRO-KA-12-3456"}""")
        serverCall("POST", "api/v1/repair-orders", """{"id":"ro-9","vehicleId":"veh-9","complaint":"Brake noise","status":"IN_PROGRESS"}""")
        serverCall("POST", "api/v1/inventory/parts", """{"id":"part-1","name":"Brake pad","unitCost":800,"unitPrice":1200,"initialStockQuantity":5}""")
        serverCall("POST", "api/v1/inventory/parts", """{"id":"part-2","name":"Brake fluid","unitCost":200,"unitPrice":300,"initialStockQuantity":5}""")
        compose.onNodeWithTextClick("Vehicles")
        shows("Sync")
        var polls = 0
        compose.waitUntil(60_000) {
            frame()
            val listed = compose.onAllNodes(hasText("In Repair")).fetchSemanticsNodes().isNotEmpty()
            if (!listed && polls++ % 30 == 0) compose.onNode(hasText("Sync") and hasClickAction()).performClick()
            listed
        }
        compose.onAllNodesWithText("In Repair").onLast().performClick()
        shows("Continue Work")
        compose.onAllNodesWithText("Continue Work").onLast().performClick()
        shows("Current Total")
        // The navigation's transition ends before the screen is used.
        repeat(50) { frame() }
        shows("Add Labor Cost")
        return scenario
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithTextClick(text: String) {
        onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test fun aJobRunsFromItsWorkToItsCloseAndTheServerHoldsEachStep() {
        val scenario = openActiveWork()

        // A labour line without a description is refused; with one it is recorded. Then two parts at once.
        compose.onNodeWithTextClick("Add Labor Cost")
        shows("Description")
        field("Unit price").performTextReplacement("1500")
        dialogButton("Save").performClick()
        shows("Invalid labor input")
        field("Description").performTextReplacement("Brake pad fitting")
        dialogButton("Save").performClick()
        shows("Labor cost added")
        compose.onNodeWithTextClick("Add Parts Used")
        shows("Search parts")
        compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Brake fluid ·", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Brake pad ·", substring = true)).performClick()
        compose.onNode(hasText("Brake fluid ·", substring = true)).performClick()
        compose.mainClock.advanceTimeBy(500)
        dialogButton("Save").performClick()
        shows("Parts usage recorded")
        serverHolds("repairOrderItems") { it.contains("Brake pad fitting") && it.contains("Brake fluid") && it.contains("part-1") }
        picture(scenario, "active-work.png")

        // Once the lines carry the server's ids (the sync that gave them ends on the device too), one is edited and another deleted.
        val settled = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < settled) frame()
        compose.onAllNodes(hasText("Brake pad fitting", substring = true) and hasClickAction()).onFirst().performClick()
        shows("Edit Work Item")
        field("Description").performTextReplacement("Brake pad fitting and bleed")
        dialogButton("Save").performClick()
        shows("Work item updated")
        serverHolds("repairOrderItems") { it.contains("Brake pad fitting and bleed") }
        compose.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(hasText("Brake fluid", substring = true))).performClick()
        shows("Delete Work Item")
        dialogButton("Delete").performClick()
        shows("Work item removed")
        serverHolds("repairOrderItems") { !it.contains("Brake fluid") && it.contains("Brake pad fitting and bleed") }

        // The work done, the job is ready for pickup and its invoice is generated.
        compose.onAllNodes(hasText("Mark Ready to Pickup") and hasClickAction()).onFirst().performClick()
        shows("Vehicle is ready. Generate invoice next.")
        serverHolds("repairOrders") { it.contains("COMPLETED") }
        // The footer's button is enabled at once; the stage's, once the job's refresh has ended.
        compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Generate Invoice") and isEnabled()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("Generate Invoice") and hasClickAction()).onLast().performClick()
        shows("Invoice generated")
        serverHolds("invoices") { it.contains("ro-9") }
        // Its PDF opens in a viewer, and goes to WhatsApp.
        compose.onNodeWithTextClick("Preview")
        assertEquals("application/pdf", started(scenario).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Send PDF to WhatsApp") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTextClick("Send PDF to WhatsApp")
        assertEquals("com.whatsapp", started(scenario).`package`)

        // A part payment with a negotiated discount: the discount waives part of the due, the payment is recorded.
        shows("Collect Payment")
        compose.onAllNodes(hasText("Collect Payment") and hasClickAction()).onLast().performClick()
        shows("Collected Amount")
        field("Collected Amount").performTextReplacement("1000")
        field("Negotiated discount").performTextReplacement("200")
        field("Discount reason").performTextReplacement("Regular customer")
        dialogButton("Save Payment").performClick()
        shows("Partial payment recorded")
        serverHolds("invoices") { it.contains("\"discountAmount\":\"200\"") && it.contains("\"paidAmount\":\"1000\"") }
        serverHolds("payments") { it.contains("1000") }

        // The vehicle leaves with the rest due later; then the job is closed.
        compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Mark Delivered (Due Later)") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTextClick("Mark Delivered (Due Later)")
        shows("Workflow state updated.")
        serverHolds("repairOrders") { it.contains("DELIVERED") }
        compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Close Job") and isEnabled()).fetchSemanticsNodes().size == 2 }
        // The test's compose dispatcher resumes the screen's coroutines on the network's threads, where a device
        // resumes them on the main thread: the closed job's navigation is let through from there.
        val executor = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = executor.executeOnDiskIO(runnable)
            override fun postToMainThread(runnable: Runnable) = executor.postToMainThread(runnable)
            override fun isMainThread() = true
        })
        try {
            compose.onAllNodes(hasText("Close Job") and hasClickAction()).onLast().performClick()
            // A closed job leaves Active Work.
            compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Current Total", substring = true)).fetchSemanticsNodes().isEmpty() }
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        serverHolds("repairOrders") { it.contains("CLOSED") }
    }

    /** Work under a newly noted issue, and a mechanic for the job, reach the server from the same screen. */
    @Test fun anIssuesWorkAndTheMechanicReachTheServer() {
        openActiveWork()
        compose.onNodeWithTextClick("Update Issue")
        shows("Type issue")
        field("Type issue").performTextReplacement("Squeaky brakes")
        dialogButton("Save").performClick()
        shows("Issue updated")
        serverHolds("repairOrders") { it.contains("Squeaky brakes") }
        compose.onNodeWithTextClick("Add Work")
        shows("Price (BDT)")
        field("Description").performTextReplacement("Brake shoe cleaning")
        field("Price (BDT)").performTextReplacement("400")
        dialogButton("Save").performClick()
        shows("Work item saved under this issue")
        serverHolds("repairOrderItems") { Regex("\"linkedIssueId\":\"[^\"]+\"[^}]*Brake shoe cleaning|Brake shoe cleaning[^}]*\"linkedIssueId\":\"[^\"]+\"").containsMatchIn(it) }
        dialogButton("Close").performClick()

        compose.waitUntil(60_000) { frame(); compose.onAllNodes(hasText("Type issue", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTextClick("Assign Mechanic")
        shows("mechanic@garage.test")
        compose.onNodeWithTextClick("mechanic@garage.test (MECHANIC)")
        dialogButton("Confirm Assign").performClick()
        shows("Mechanic assigned")
        serverHolds("repairOrders") { it.contains("\"assignedTo\":\"") }
    }
}
