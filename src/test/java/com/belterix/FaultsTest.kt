package com.belterix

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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Faults seen when the jobs were run from MainActivity (issue 9), each through the path that showed it. */
@RunWith(RobolectricTestRunner::class)
class FaultsTest : ServerTest() {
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
        assertEquals(listOf("Brake pad fitting", "Wheel alignment"), actions.loadRepairItems(orderId).map { it.description }.sorted())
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
}
