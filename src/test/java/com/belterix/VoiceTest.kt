package com.belterix

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.belterix.app.AppDashboardActions
import com.belterix.app.AppSessionCoordinator
import com.belterix.auth.SessionStore
import com.belterix.core.pdf.InvoicePdfGenerator
import com.belterix.data.repository.Repository
import com.belterix.data.repository.RepositoryProvider
import com.belterix.domain.voice.repository.VoiceGateway
import com.belterix.domain.voice.usecase.ListVoiceLogsPageUseCase
import com.belterix.domain.voice.usecase.ProcessVoiceCommandUseCase
import com.belterix.feature.voice.VoiceHistoryEntry
import com.belterix.feature.voice.confirmPendingVoiceCommand
import com.belterix.feature.voice.runInitialVoiceCommand
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Voice commands and voice logs through AppDashboardActions and MainActivity's voice gateway. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest : ServerTest() {
    /**
     * Created on first use, which is in signIn, and then shared by the reflected gateway, the
     * coordinator and the actions for the rest of the test.
     */
    private val repository by lazy { RepositoryProvider.create(app) }
    private lateinit var coordinator: AppSessionCoordinator
    private lateinit var actions: AppDashboardActions

    /**
     * The gateway is found by the name of the object declared in MainActivity.onCreate and built
     * through its one-Repository constructor. If that object is renamed, moved, or needs more than
     * the repository, Class.forName or getDeclaredConstructor throws and every test here fails in
     * setup. Login comes last, after the coordinator is foregrounded and started.
     */
    @Before fun signIn() = runBlocking {
        // MainActivity's own gateway: the adapter it builds over the repository in onCreate.
        val gateway = Class.forName("com.belterix.MainActivity\$onCreate\$voiceGateway\$1")
            .getDeclaredConstructor(Repository::class.java).apply { isAccessible = true }
            .newInstance(repository) as VoiceGateway
        coordinator = AppSessionCoordinator(app, SessionStore(app), repository, ListVoiceLogsPageUseCase(gateway))
        actions = AppDashboardActions(coordinator, repository, ProcessVoiceCommandUseCase(gateway), InvoicePdfGenerator())
        coordinator.onAppForegrounded()
        coordinator.start()
        coordinator.login("owner@garage.test", "owner123")
    }

    /**
     * Pairs with start() in signIn, so no test's coordinator is left running into the next test.
     */
    @After fun stopCoordinator() = coordinator.stop()

    /** A repair order on the server, in [status], for a customer's vehicle. */
    private fun serverOrder(status: String): JSONObject {
        serverCall("POST", "api/v1/customers", """{"id":"cust-1","name":"Rahim Uddin","phone":"01711000001"}""")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-1","customerId":"cust-1","make":"Toyota","model":"Axio","plateNumber":"DHAKA-12"}""")
        // The ids cust-1, veh-1 and ro-1 are fixed, and the transcripts name ro-1, so each test
        // calls this at most once. The order's JSON is returned because the transcripts must quote
        // its version as "version N".
        return JSONObject(serverCall("POST", "api/v1/repair-orders", """{"id":"ro-1","vehicleId":"veh-1","complaint":"Brake noise","status":"$status"}"""))
    }

    /** A finalized invoice of 1500 due, as the server has it. */
    private fun dueInvoice(): JSONObject {
        val order = serverOrder("COMPLETED")
        // One labour line of quantity 1 at 1500 makes the 1500 due. expectedVersion is taken from
        // the order just created.
        serverCall("POST", "api/v1/repair-orders/ro-1/items",
            """{"expectedVersion":${order.getInt("version")},"type":"LABOR","description":"Brake pad fitting","quantity":1,"unitPrice":1500}""")
        val invoice = JSONObject(serverCall("POST", "api/v1/invoices", """{"repairOrderId":"ro-1"}"""))
        // The finalize response is returned rather than the draft invoice, because the payment
        // transcript has to quote the version the invoice has after finalizing.
        return JSONObject(serverCall("PATCH", "api/v1/invoices/${invoice.getString("id")}/finalize",
            """{"expectedVersion":${invoice.getInt("version")},"clientMutationId":"finalize-1"}"""))
    }

    /**
     * Takes the first listed order; each test creates only ro-1.
     */
    private fun orderStatus() = JSONArray(serverCall("GET", "api/v1/repair-orders")).getJSONObject(0).getString("status")

    /**
     * 500 of the 1500 due is a part payment. For an invoice inv-7 at version 2 this gives "add
     * payment invoice inv-7 amount 500 method cash version 2", the form VoiceParser reads.
     */
    private fun paymentTranscript(invoice: JSONObject) =
        "add payment invoice ${invoice.getString("id")} amount 500 method cash version ${invoice.getInt("version")}"

    @Test fun aLowRiskCommandRunsAtOnce() = runBlocking {
        val order = serverOrder("DRAFT")
        // A status change with an empty reason comes back EXECUTED from one call, with no token,
        // and the server order moves from DRAFT to IN_PROGRESS.
        val result = actions.voiceInitial("change order ro-1 in_progress version ${order.getInt("version")}", "")
        assertEquals("EXECUTED", result.status)
        assertEquals("IN_PROGRESS", orderStatus())
    }

    @Test fun aHighRiskCommandRunsOnlyOnConfirmationWithThePin() = runBlocking {
        val transcript = paymentTranscript(dueInvoice())
        val asked = actions.voiceInitial(transcript, "Customer paid at the counter")
        assertEquals("AWAITING_CONFIRMATION", asked.status)
        assertTrue(asked.confirmationRequired && asked.pinRequired)
        // Nothing is paid before confirmation. The check is on raw JSON text, so it depends on
        // paidAmount being written as the string "0".
        assertTrue(serverCall("GET", "api/v1/invoices").contains("\"paidAmount\":\"0\""))

        // The confirmation sends the same transcript and reason again, together with the token
        // from the first reply and the PIN 1234.
        val done = actions.voiceConfirm(transcript, asked.confirmationToken!!, "Customer paid at the counter", "1234")
        assertEquals("EXECUTED", done.status)
        assertTrue(serverCall("GET", "api/v1/invoices").contains("\"paidAmount\":\"500\""))
    }

    @Test fun theVoiceLogsPageFilteredByStatusListsTheCommands() = runBlocking {
        val order = serverOrder("DRAFT")
        val executed = "change order ro-1 in_progress version ${order.getInt("version")}"
        actions.voiceInitial(executed, "")
        actions.voiceInitial("sing a song", "")

        // The arguments are the status filter, the risk filter and a null cursor for the first
        // page. "sing a song" matches no command, so it is logged as FAILED and stays out of the
        // EXECUTED page.
        val done = actions.loadVoiceLogsPage("EXECUTED", "ALL", null).items
        assertEquals(listOf(executed), done.map { it.transcript })
        assertEquals("LOW", done.single().riskLevel)
        assertEquals(listOf("sing a song"), actions.loadVoiceLogsPage("FAILED", "ALL", null).items.map { it.transcript })
    }

    @Test fun theConsoleKeepsACommandAwaitingConfirmationAndRecordsOneThatRuns() = runBlocking {
        val transcript = paymentTranscript(dueInvoice())
        // These holders take the place of the console's composable state. Both console functions
        // read and write them in place, so the asserts check the holders rather than return
        // values.
        val input = mutableStateOf(transcript)
        val reason = mutableStateOf("")
        val result = mutableStateOf<String?>(null)
        val token = mutableStateOf<String?>(null)
        val lastHighRisk = mutableStateOf<String?>(null)
        val lastHighRiskAt = mutableStateOf(0L)
        val executing = mutableStateOf(false)
        val pendingTranscript = mutableStateOf("")
        val pinRequired = mutableStateOf(false)
        val intent = mutableStateOf<String?>(null)
        val history = mutableStateListOf<VoiceHistoryEntry>()
        // Robolectric's shadow records what is spoken, which lastSpokenText reads later.
        val tts = TextToSpeech(app) {}
        val pin = mutableStateOf("1234")

        runInitialVoiceCommand(input, reason, result, token, lastHighRisk, lastHighRiskAt, executing,
            { t, r -> actions.voiceInitial(t, r.orEmpty()) }, pendingTranscript, pinRequired, intent, history, tts, pin)
        assertTrue(token.value != null && pinRequired.value)
        // The PIN typed before the command is cleared from "1234" to "", so it has to be entered
        // again after the prompt, as the next step does.
        assertEquals(listOf(transcript, "ADD_PAYMENT", ""), listOf(pendingTranscript.value, intent.value, pin.value))
        // A command that is still awaiting confirmation adds no history entry.
        assertTrue(history.isEmpty())

        pin.value = "1234"
        confirmPendingVoiceCommand(token, result, executing, pendingTranscript, reason, pin,
            { t, k, r, p -> actions.voiceConfirm(t, k, r.orEmpty(), p.orEmpty()) },
            lastHighRisk, lastHighRiskAt, intent, history, pinRequired, input, tts)
        assertEquals(listOf("EXECUTED"), history.map { it.status })
        // Once the command runs, the token is cleared, lastHighRisk keeps the transcript and the
        // input box is emptied.
        assertEquals(listOf(null, transcript, ""), listOf(token.value, lastHighRisk.value, input.value))
        assertEquals("Executed: ADD_PAYMENT", shadowOf(tts).lastSpokenText)

        input.value = "sing a song"
        runInitialVoiceCommand(input, reason, result, token, lastHighRisk, lastHighRiskAt, executing,
            { t, r -> actions.voiceInitial(t, r.orEmpty()) }, pendingTranscript, pinRequired, intent, history, tts, pin)
        // An unrecognised command is recorded as FAILED, but the input keeps its text and
        // executing is reset, so the user can edit the command and send it again.
        assertEquals(listOf("EXECUTED", "FAILED"), history.map { it.status })
        assertEquals(null, token.value)
        assertEquals("sing a song", input.value)
        assertTrue(shadowOf(tts).lastSpokenText!!.startsWith("Command not recognised"))
        assertTrue(!executing.value)
    }
}
