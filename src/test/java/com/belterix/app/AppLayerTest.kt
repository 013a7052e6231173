package com.belterix.app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belterix.ServerTest
import com.belterix.auth.SessionStore
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.data.repository.RepositoryProvider
import com.belterix.domain.voice.VoiceCommandResult
import com.belterix.domain.voice.VoiceLogsPage
import com.belterix.domain.voice.repository.VoiceGateway
import com.belterix.domain.voice.usecase.ListVoiceLogsPageUseCase
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** AppDashboardActions built as MainActivity builds it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppLayerTest : ServerTest() {
    /**
     * Created on first use, in signIn, and shared by the coordinator, the actions and the test's
     * own reads of local rows.
     */
    private val repository by lazy { RepositoryProvider.create(app) }
    private lateinit var coordinator: AppSessionCoordinator
    private lateinit var actions: AppDashboardActions

    /** These jobs use no voice command; the gateway is not reached. */
    private val noVoice = object : VoiceGateway {
        // error() throws IllegalStateException, so a job that reaches the gateway fails its test.
        override suspend fun processVoiceCommand(transcript: String, confirm: Boolean, confirmationToken: String?, reason: String?, pin: String?): VoiceCommandResult = error("no voice here")
        override suspend fun listVoiceLogsPage(limit: Int, cursor: String?, status: String?, riskLevel: String?): VoiceLogsPage = error("no voice here")
    }

    @Before fun signIn() = runBlocking {
        coordinator = AppSessionCoordinator(app, SessionStore(app), repository, ListVoiceLogsPageUseCase(noVoice))
        actions = AppDashboardActions(coordinator, repository, ProcessVoiceCommandUseCase(noVoice), InvoicePdfGenerator())
        coordinator.onAppForegrounded()
        coordinator.start()
        coordinator.login("owner@garage.test", "owner123")
    }

    @After fun stopCoordinator() = coordinator.stop()

    /**
     * Leaves updated_after empty and asks for a single domain. Callers search the raw response
     * text.
     */
    private fun pulled(domain: String) = serverCall("GET", "api/v1/sync/pull?updated_after=&domains=$domain")

    /** A registered vehicle with a repair order holding one labour item, as the server has them. */
    private fun jobWithItem(): String = runBlocking {
        val vehicle = actions.registerVehicle("DHAKA-METRO-GA-12-3456", "Rahim Uddin", "01711000001", "Toyota", "Axio", 2016, "")
        actions.createRepairOrder(vehicle.vehicleId, "Brake noise")
        // createRepairOrder writes the order locally, so it can be read back at once. single()
        // fails if there is not exactly one order.
        val order = repository.listLocalRepairOrders().single()
        // Customer, vehicle and order each wait for the one before; sync passes, as the sync worker
        // runs them, send them in turn.
        waitFor(60_000) { runBlocking { repository.syncPendingFinancialMutations() }; pulled("repairOrders").contains("Brake noise") }
        // The item uses the version of the local order as read before the sync loop.
        actions.createRepairItem(order.id, order.version, "LABOR", null, "", "Brake pad fitting", 1.0, 1500.0)
        waitFor(60_000) { runBlocking { repository.syncPendingFinancialMutations() }; pulled("repairOrderItems").contains("Brake pad fitting") }
        order.id
    }

    @Test fun aRepairOrderAndItsItemReachTheServer() {
        val orderId = jobWithItem()
        assertTrue(pulled("repairOrderItems").contains(orderId))
    }

    /**
     * Each pass reads the order again, so each transition carries the version left by the one
     * before.
     */
    @Test fun anInvoiceIsFinalizedAndPaidAndAnOverpaymentRefused() = runBlocking {
        val orderId = jobWithItem()
        for (status in listOf("IN_PROGRESS", "COMPLETED")) {
            val order = repository.listLocalRepairOrders().single()
            actions.transitionRepairStatus(orderId, status, order.version, null)
        }
        actions.createInvoice(orderId)
        val invoice = repository.listLocalInvoices().single()
        // One item at 1500 gives the total. stripTrailingZeros and toPlainString turn a value such
        // as 1500.00 into "1500" and keep it from printing as 1.5E+3.
        assertEquals("1500", invoice.totalAmount.toBigDecimal().stripTrailingZeros().toPlainString())

        actions.createPayment(invoice.id, 500.0, "CASH", invoice.version, null)
        waitFor { pulled("payments").contains("500") }
        // The second payment reuses the invoice as read before the first. 5000 is above both the
        // 1500 total and the 1000 left, and only the message is checked.
        val refused = runCatching { actions.createPayment(invoice.id, 5000.0, "CASH", invoice.version, null) }.exceptionOrNull()
        assertEquals("Payment amount cannot exceed due amount", refused?.message)

        val pdf = actions.exportInvoicePdf(invoice.id, Robolectric.buildActivity(Activity::class.java).setup().get())
        // ISO-8859-1 maps every byte to one character, so the invoice number is found only if it
        // sits in the PDF as plain bytes.
        assertTrue(String(pdf.readBytes(), Charsets.ISO_8859_1).contains(invoice.invoiceNumber!!))
    }

    @Test fun theRepairsCsvIsSaved() = runBlocking {
        jobWithItem()
        val csv = actions.exportRepairsCsv(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(csv.readText().contains("Brake noise"))
    }

    @Test fun anEventOnTheRealtimeStreamLeadsToARefresh() = runBlocking {
        // Waits until the stream is open, so the customer posted next is announced over it.
        waitFor { coordinator.syncDiagnostics.value.realtimeConnected }
        serverCall("POST", "api/v1/customers", """{"id":"cust-2","name":"Karim Mia","phone":"01711000002"}""")
        waitFor { runBlocking { repository.listLocalCustomers() }.any { it.name == "Karim Mia" } }
    }

    /** The network drops and comes back while the app stays in front: the realtime stream opens again. */
    @Test fun theRealtimeStreamOpensAgainWhenTheNetworkComesBack() {
        waitFor { coordinator.syncDiagnostics.value.realtimeConnected }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val wifi = connectivity.getNetworkCapabilities(network)!!
        fun networkNow(capabilities: NetworkCapabilities) {
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            // Callbacks are called here by hand, so listeners registered with the shadow see the
            // change.
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        }
        // Empty capabilities stand for a network with no transports and no internet, which should
        // close the stream.
        networkNow(ShadowNetworkCapabilities.newInstance())
        waitFor { !coordinator.syncDiagnostics.value.realtimeConnected }
        networkNow(wifi)
        waitFor { coordinator.syncDiagnostics.value.realtimeConnected }
    }

    /** A refresh cancelled on its way (its screen was left) leaves the session's lists as they were. */
    @Test fun aCancelledRefreshLeavesTheListsAsTheyWere() = runBlocking {
        actions.registerVehicle("DHAKA-METRO-GA-12-3456", "Rahim Uddin", "01711000001", "Toyota", "Axio", 2016, "")
        coordinator.refreshSnapshotNow()
        val shown = coordinator.state.value.vehicles.map { it.id }
        // UNDISPATCHED runs the refresh at once, up to its first suspension, so the cancel lands
        // partway through the refresh rather than before it starts. join() waits until the
        // cancellation has finished before the lists are compared.
        val refresh = launch(start = CoroutineStart.UNDISPATCHED) { coordinator.refreshSnapshotNow() }
        refresh.cancel()
        refresh.join()
        assertEquals(shown, coordinator.state.value.vehicles.map { it.id })
    }

    @Test fun aPartIsCreatedAndItsStockBought() = runBlocking {
        actions.createPart("Brake pad", "BP-1", 800.0, 1200.0, 2, 5)
        waitFor { pulled("parts").contains("Brake pad") }
        val part = waitForPart()
        actions.purchaseStock(part, 3, 900.0)
        // The expected stock of 8 is the 3 bought added to 5. The purchase reaches the server only
        // through the sync passes run inside the wait.
        waitFor(60_000) { runBlocking { repository.syncPendingFinancialMutations() }; pulled("parts").contains("\"currentStock\":8") }
    }

    private fun waitForPart(): String {
        // The part appears in the local table only after a sync brings it down, so this polls
        // until the list is not empty.
        waitFor { runBlocking { repository.listLocalParts() }.isNotEmpty() }
        return runBlocking { repository.listLocalParts() }.single().id
    }

    @Test fun theGarageProfileIsSaved() = runBlocking {
        actions.updateGarageProfile("Rahim Motors", "Rahim Motors Ltd", "Mirpur, Dhaka", "01711000009", "", null, "TIN-1", "Thank you")
        // The profile is checked on the server right after the call, with no sync pass, so this
        // action goes to the server directly.
        assertTrue(serverCall("GET", "api/v1/profiles/garage").contains("Rahim Motors Ltd"))
    }

    @Test fun aRoleIsAssignedAndRevoked() = runBlocking {
        actions.assignUserRole("user-mechanic", "role-cashier")
        assertTrue(serverCall("GET", "api/v1/rbac/users").contains("role-cashier"))
        actions.revokeUserRole("user-mechanic", "role-cashier")
        // The check is on raw text, so it passes only if role-cashier appears for no user at all.
        assertTrue(!serverCall("GET", "api/v1/rbac/users").contains("role-cashier"))
    }
}
