package com.belterix

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.belterix.app.AppDashboardActions
import com.belterix.app.AppSessionCoordinator
import com.belterix.auth.SessionStore
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.data.repository.RepositoryProvider
import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.domain.voice.repository.VoiceGateway
import com.belterix.domain.voice.usecase.ListVoiceLogsPageUseCase
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import com.belterix.feature.dashboard.CreateReminderAction
import com.belterix.feature.dashboard.ReportSummaryLoader
import com.belterix.stub.server.StubServer
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Collections
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Faults seen when the jobs were run from MainActivity (issue 9), each through the path that showed it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaultsTest : ServerTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private val repository by lazy { RepositoryProvider.create(app) }
    private var coordinator: AppSessionCoordinator? = null
    private lateinit var actions: AppDashboardActions

    /** Builds AppDashboardActions and signs in as AppLayerTest does; these jobs use no voice. */
    private fun signIn() = runBlocking {
        val noVoice = object : VoiceGateway {
            override suspend fun processVoiceCommand(transcript: String, confirm: Boolean, confirmationToken: String?, reason: String?, pin: String?): VoiceCommandResult = error("no voice here")
            override suspend fun listVoiceLogsPage(limit: Int, cursor: String?, status: String?, riskLevel: String?): VoiceLogsPage = error("no voice here")
        }
        val started = AppSessionCoordinator(app, SessionStore(app), repository, ListVoiceLogsPageUseCase(noVoice)).also { coordinator = it }
        actions = AppDashboardActions(started, repository, ProcessVoiceCommandUseCase(noVoice), InvoicePdfGenerator())
        started.onAppForegrounded()
        started.start()
        started.login("owner@garage.test", "owner123")
    }

    @After fun stopCoordinator() { coordinator?.stop() }

    private fun pulled(domain: String) = serverCall("GET", "api/v1/sync/pull?updated_after=&domains=$domain")

    /** Sync passes, as the sync worker runs them, until the server's [domain] holds [text]. */
    private fun syncedUntil(domain: String, text: String) =
        waitFor(60_000) { runBlocking { repository.syncPendingFinancialMutations() }; pulled(domain).contains(text) }

    /** A registered vehicle with a repair order that the server holds; returns the order's id. */
    private fun job(): String = runBlocking {
        val vehicle = actions.registerVehicle("DHAKA-METRO-GA-12-3456", "Rahim Uddin", "01711000001", "Toyota", "Axio", 2016, "")
        actions.createRepairOrder(vehicle.vehicleId, "Brake noise")
        syncedUntil("repairOrders", "Brake noise")
        repository.listLocalRepairOrders().first { it.complaint == "Brake noise" }.id
    }

    /**
     * Items stay on the device through the sync that follows a new item. Another job's items are on
     * the device too, so the pull is not a full one that would bring back what was lost.
     */
    @Test fun repairItemsStayAfterTheSync() = runBlocking {
        signIn()
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-9","make":"Honda","model":"Grace","plateNumber":"DHAKA-METRO-GA-44-5566"}""")
        serverCall("POST", "api/v1/repair-orders", """{"id":"ro-9","vehicleId":"veh-9","complaint":"Service","status":"IN_PROGRESS"}""")
        repeat(9) { serverCall("POST", "api/v1/repair-orders/ro-9/items", """{"expectedVersion":1,"type":"LABOR","description":"Check $it","quantity":1,"unitPrice":100}""") }
        val orderId = job()
        actions.createRepairItem(orderId, 1, "LABOR", null, "", "Brake pad fitting", 1.0, 1500.0)
        syncedUntil("repairOrderItems", "Brake pad fitting")
        actions.createRepairItem(orderId, 1, "LABOR", null, "", "Wheel alignment", 1.0, 800.0)
        syncedUntil("repairOrderItems", "Wheel alignment")
        repository.syncPendingFinancialMutations()
        // A sync still running may be between the two writes that move a line to the server's id: the lines are read until both show.
        waitFor(10_000) { runBlocking { actions.loadRepairItems(orderId) }.map { it.description }.sorted() == listOf("Brake pad fitting", "Wheel alignment") }
    }

    /** A line added while the server can't be reached stays queued on the device; the sync that fails ends the app's work, not the app. */
    @Test fun aLineAddedWhileTheServerIsDownStaysQueued() = runBlocking {
        signIn()
        val orderId = job()
        coordinator?.stop()
        // An escaped failure reaches the thread's handler, or, once a Compose test has run in this JVM, the Compose rule, which fails the test at its end.
        val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            server.stop()
            actions.createRepairItem(orderId, 1, "LABOR", null, "", "Brake pad fitting", 1.0, 1500.0)
            waitFor { ShadowLog.getLogsForTag("SYNC_DEBUG").any { it.msg.startsWith("sync session aborted") } }
            Thread.sleep(500)
            assertEquals(listOf("Brake pad fitting"), actions.loadRepairItems(orderId).map { it.description })
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            server = StubServer.start() // for ServerTest's @After, which stops it
        }
    }

    /**
     * After an estimate is requested, the workshop pull brings the order's new version, even when a
     * pull of other domains ran in between; the estimate is then approved at that version.
     */
    @Test fun anEstimateIsApprovedAtTheVersionThatThePullBrings() = runBlocking {
        signIn()
        val orderId = job()
        coordinator?.stop()
        actions.requestEstimate(orderId, actions.loadRepairVersion(orderId)!!, "Pads and discs")
        repository.syncDirectoryDomain()
        repository.syncWorkshopDomain()
        actions.approveEstimate(orderId, actions.loadRepairVersion(orderId)!!, null)
        assertTrue(serverCall("GET", "api/v1/repair-orders/$orderId/estimate").contains("APPROVED"))
    }

    /**
     * Two edits of a vehicle's profile in a row both reach the server: the profile screen sends the
     * version of the vehicle in the session state, which the first edit must leave current.
     */
    @Test fun aSecondProfileEditInARowReachesTheServer() = runBlocking {
        signIn()
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-7","make":"Toyota","model":"","plateNumber":"DHAKA-METRO-GA-44-5566"}""")
        fun shown() = coordinator!!.state.value.vehicles.firstOrNull { it.id == "veh-7" }
        waitFor(60_000) { runBlocking { repository.syncPendingFinancialMutations() }; shown() != null }
        actions.enrichVehicleProfile("veh-7", shown()!!.version, "", "Rahim Uddin", "01711000001", "", "", 2016, "", null)
        actions.enrichVehicleProfile("veh-7", shown()!!.version, shown()!!.customerId.orEmpty(), "", "", "Toyota", "Axio Fielder", null, "", null)
        assertTrue(pulled("vehicles").contains("Axio Fielder"))
    }

    /** A job with one labour item of 1500, completed and invoiced on the server. */
    private suspend fun invoicedJob() {
        val orderId = job()
        actions.createRepairItem(orderId, 1, "LABOR", null, "", "Brake pad fitting", 1.0, 1500.0)
        syncedUntil("repairOrderItems", "Brake pad fitting")
        for (status in listOf("IN_PROGRESS", "COMPLETED")) actions.transitionRepairStatus(orderId, status, actions.loadRepairVersion(orderId)!!, null)
        actions.createInvoice(orderId)
    }

    /** Today's summary (Home, Reports) counts the Asia/Dhaka day that the app asks for, whatever the host's zone. */
    @Test fun todaysSummaryCountsTheDhakaDay() = runBlocking {
        val host = TimeZone.getDefault()
        // A host zone whose date differs from Dhaka's at this hour.
        TimeZone.setDefault(TimeZone.getTimeZone(if (ZonedDateTime.now(ZoneId.of("Asia/Dhaka")).hour < 18) "Etc/GMT+12" else "Pacific/Kiritimati"))
        try {
            signIn()
            invoicedJob()
            val today = ReportSummaryLoader(actions)()
            assertEquals(1, today.jobsFinished)
            assertEquals(1500.0, today.totalBilled, 0.001)
        } finally {
            TimeZone.setDefault(host)
        }
    }

    /**
     * A void queued from the Due Payment queue leaves the device even when a workshop pull (which a
     * realtime event starts at any time) brings its invoice before the void is pushed.
     */
    @Test fun aQueuedVoidLeavesTheDeviceAfterAPullOfItsInvoice() = runBlocking {
        signIn()
        invoicedJob()
        Thread.sleep(5_000) // the syncs that the invoice starts settle
        coordinator?.stop()
        val invoice = repository.listLocalInvoices().single()
        // Another device waives part of the due, so the next pull brings the invoice.
        val waived = serverCall("PATCH", "api/v1/invoices/${invoice.id}/waive", """{"expectedVersion":${invoice.version},"amount":100}""")
        val version = Regex("\"version\":(\\d+)").find(waived)!!.groupValues[1].toInt()
        repository.enqueueVoidInvoice(invoice.id, version, "Customer left")
        repository.syncWorkshopDomain()
        repository.syncPendingFinancialMutations()
        assertTrue(pulled("invoices").contains("\"status\":\"VOID\""))
    }

    /** A payment queued on the device (collected while offline) leaves it even when a workshop pull brings its invoice first. */
    @Test fun aQueuedPaymentLeavesTheDeviceAfterAPullOfItsInvoice() = runBlocking {
        signIn()
        invoicedJob()
        Thread.sleep(5_000) // the syncs that the invoice starts settle
        coordinator?.stop()
        val invoice = repository.listLocalInvoices().single()
        repository.enqueueCreatePayment(invoice.id, 600.0, "CASH", "", invoice.version)
        repository.syncWorkshopDomain()
        repository.syncPendingFinancialMutations()
        assertTrue(pulled("payments").contains("\"amount\":\"600\""))
    }

    /** A reminder created with a reason reaches the server with it. */
    @Test fun aRemindersReasonReachesTheServer() = runBlocking {
        signIn()
        serverCall("POST", "api/v1/customers", """{"id":"cust-4","name":"Rahim Uddin","phone":"01711000001"}""")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-4","customerId":"cust-4","make":"Toyota","model":"Axio","plateNumber":"DHAKA-METRO-KA-12-3456"}""")
        CreateReminderAction(actions)("veh-4", "cust-4", "2027-01-15", "SERVICE", "SMS", "Oil change due")
        assertTrue(serverCall("GET", "api/v1/vehicles/veh-4/reminders").contains("Oil change due"))
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** The activity's coordinator would go on calling a stopped stand-in in the next test. */
    @After fun closeActivity() { scenario?.close() }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.mainClock.autoAdvance = false }

    /** Frames advance by hand: the shell's animations never let the clock settle on its own. */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in on the login screen, as MainActivityTest does. */
    private fun signInOnScreen() {
        compose.onNodeWithText("Email").performTextReplacement("owner@garage.test")
        compose.onNodeWithText("Password").performTextReplacement("owner123")
        compose.onNodeWithText("Sign In").performClick()
        shows("Garage Control Panel")
    }

    /** Syncs until [text] is listed: a sync that was already running may have pulled too early. */
    private fun listedAfterSync(text: String) {
        var polls = 0
        compose.waitUntil(60_000) {
            compose.mainClock.advanceTimeBy(100)
            val listed = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            // The Sync button is a spinner while a sync runs.
            val sync = compose.onAllNodesWithText("Sync")
            if (!listed && polls++ % 30 == 0 && sync.fetchSemanticsNodes().isNotEmpty()) sync.onFirst().performClick()
            listed
        }
    }

    /** The vehicle profile's check-in block reads the odometer with its km suffix. */
    @Test @Config(qualifiers = "w411dp-h891dp") fun theCheckInBlockShowsTheOdometerInKm() {
        launch()
        signInOnScreen()
        serverCall("POST", "api/v1/customers", """{"id":"cust-4","name":"Rahim Uddin","phone":"01711000001"}""")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-4","customerId":"cust-4","make":"Toyota","model":"Axio","year":2016,"plateNumber":"DHAKA-METRO-KA-12-3456"}""")
        serverCall("POST", "api/v1/repair-orders", """{"id":"ro-4","vehicleId":"veh-4","complaint":"Brake noise","status":"IN_PROGRESS","mileage":45210}""")
        compose.onNodeWithText("Vehicles").performClick()
        listedAfterSync("In Repair")
        compose.onAllNodesWithText("In Repair").onLast().performClick()
        shows("Odo Meter: 45210 km")
    }
}
