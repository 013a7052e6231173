/*
 * Keeps one server-sent event stream open for the signed-in session and reports relevant change
 * events through the constructor callbacks. Before each open it replays events missed since the
 * stored last event id, then opens the stream from that id. Backoff reconnects run in between, and
 * a 401 answer stops everything. The fields shouldRun, streamGeneration, currentEventSource and
 * the two jobs decide whether a connect, a reconnect or a late callback may act. connect() starts
 * the cycle, disconnect() pauses it, and after shutdown() the instance cannot start again because
 * its scope is cancelled.
 */
package com.belterix.app

import android.util.Log
import com.belterix.auth.SessionStore
import com.belterix.data.remote.ApiFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callbacks may run on background threads (IO coroutines or the stream's listener), except that
 * disconnect() calls onDisconnected on its caller's thread.
 */
class RealtimeStreamManager(
    private val sessionStore: SessionStore,
    private val onRelevantEvent: (String) -> Unit,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onReplayFallbackRequired: () -> Unit,
    private val onUnauthorized: () -> Unit
) {
    companion object {
        private const val TAG = "Realtime"
        private const val MAX_RECONNECT_DELAY_MS = 30_000L
        /**
         * Used in place of the backoff when the stream fails with HTTP 429.
         */
        private const val RATE_LIMIT_RECONNECT_DELAY_MS = 60_000L
        /**
         * Events of other types still advance the stored last event id but are not forwarded.
         */
        private val RELEVANT_EVENT_TYPES = setOf(
            "vehicle.changed",
            "customer.changed",
            "repair.changed",
            "repair.item.changed",
            "invoice.changed",
            "payment.changed",
            "inventory.transaction.changed",
            "inventory.part.changed",
            "notification.new"
        )
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later connects and
     * reconnects can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = ApiFactory.createRealtimeClient()
    private val factory = EventSources.createFactory(client)
    private var connectJob: Job? = null
    private var reconnectJob: Job? = null

    @Volatile
    private var currentEventSource: EventSource? = null

    @Volatile
    private var shouldRun = false

    /**
     * Raised by disconnect(); each listener keeps the value from its creation, so onClosed and
     * onFailure from a cancelled stream are ignored.
     */
    @Volatile
    private var streamGeneration = 0
    /**
     * Exponent for the reconnect backoff; it is reset on a successful open and on disconnect.
     */
    private var reconnectAttempt = 0

    // Verbose realtime logging is disabled.
    private fun debugLog(message: String) {}

    fun connect() {
        shouldRun = true
        val hasToken = !sessionStore.accessToken.isNullOrBlank()
        debugLog(
            "connect() called tokenPresent=$hasToken currentEventSource=${currentEventSource != null} " +
                "reconnectActive=${reconnectJob?.isActive == true} connectActive=${connectJob?.isActive == true}"
        )
        // Prevents a second stream while one is open or a connect or reconnect job is pending;
        // shouldRun is already true, so a pending reconnect still goes ahead.
        if (currentEventSource != null || reconnectJob?.isActive == true || connectJob?.isActive == true) {
            return
        }
        openStream()
    }

    fun disconnect() {
        debugLog("disconnect() called")
        shouldRun = false
        // Raised before the cancel below so the cancelled stream's own closing callbacks count as
        // stale.
        streamGeneration++
        connectJob?.cancel()
        connectJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        currentEventSource?.cancel()
        currentEventSource = null
        reconnectAttempt = 0
        // The cancelled stream's callbacks are ignored from here on, so the disconnect is reported here.
        onDisconnected()
    }

    fun shutdown() {
        disconnect()
        // Cancels any coroutine still running; the scope cannot launch again afterwards.
        scope.cancel()
    }

    private fun openStream() {
        val token = sessionStore.accessToken.orEmpty()
        // A blank token opens nothing and schedules no retry, even though connect() has already
        // set shouldRun.
        if (token.isBlank()) {
            debugLog("openStream() skipped because token is blank")
            return
        }
        connectJob = scope.launch {
            runCatching {
                val initialLastEventId = sessionStore.realtimeLastEventId?.takeIf { it.isNotBlank() }
                debugLog("openStream() starting replay and stream bootstrap initialLastEventId=${initialLastEventId ?: "none"}")
                // Replay can store a newer event id, which is why the id is read again for the
                // header instead of reusing initialLastEventId.
                replayMissedEvents(token)
                // Replay clears shouldRun on a 401, and disconnect() can clear it while replay is
                // in progress.
                if (!shouldRun) {
                    debugLog("openStream() aborted because shouldRun=false after replay")
                } else {
                    val streamUrl = ApiFactory.realtimeStreamUrl(token)
                    val lastEventId = sessionStore.realtimeLastEventId?.takeIf { it.isNotBlank() }
                    val request = Request.Builder()
                        .url(streamUrl)
                        .apply {
                            // Lets the server resume the stream after the last event this client
                            // stored.
                            lastEventId?.let { header("Last-Event-ID", it) }
                        }
                        .build()
                    debugLog("Opening SSE lastEventId=${lastEventId ?: "none"} tokenPrefix=${token.take(12)}")
                    currentEventSource = factory.newEventSource(request, listenerFor(token))
                    debugLog("EventSource created")
                }
            }.onFailure { error ->
                Log.e(TAG, "openStream() crashed error=${error.message}", error)
            }
            // Runs after success or failure, so a later connect() is not blocked by a finished
            // job.
            connectJob = null
        }
    }

    private fun listenerFor(streamToken: String) = object : EventSourceListener() {
        private val generation = streamGeneration
        override fun onOpen(eventSource: EventSource, response: Response) {
            reconnectAttempt = 0
            Log.i(TAG, "SSE onOpen code=${response.code} message=${response.message}")
            onConnected()
        }

        // Events with a null type are dropped before their id is stored.
        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            if (type == null) return
            // Fall back to the id inside the payload when the SSE id field is missing.
            val eventId = id?.takeIf { it.isNotBlank() }
                ?: runCatching { JSONObject(data).optString("id").trim().takeIf { it.isNotEmpty() } }.getOrNull()
            // Stored for every typed event, relevant or not, so the next replay starts after it.
            eventId?.let {
                sessionStore.realtimeLastEventId = it
            }
            debugLog("SSE onEvent type=$type id=${eventId ?: "none"}")
            if (type in RELEVANT_EVENT_TYPES) {
                onRelevantEvent(type)
            }
        }

        override fun onClosed(eventSource: EventSource) {
            if (generation != streamGeneration) return
            currentEventSource = null
            Log.i(TAG, "SSE onClosed")
            onDisconnected()
            scheduleReconnect()
        }

        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
            if (generation != streamGeneration) return
            currentEventSource = null
            Log.e(
                TAG,
                "SSE onFailure code=${response?.code ?: -1} message=${response?.message ?: "none"} error=${t?.message ?: "none"}",
                t
            )
            onDisconnected()
            val currentToken = sessionStore.accessToken.orEmpty()
            // A 401 while the session now holds a different non-blank token means the token
            // changed after this stream opened, so it retries at once with the new token.
            if (response?.code == 401 && currentToken.isNotBlank() && currentToken != streamToken) {
                scheduleReconnect(immediate = true)
                return
            }
            // A 401 with the same or a blank token stops reconnecting and reports the session as
            // unauthorized.
            if (response?.code == 401) {
                shouldRun = false
                onUnauthorized()
                return
            }
            // Network errors with no response also take the backoff path.
            scheduleReconnect(rateLimited = response?.code == 429)
        }
    }

    private fun scheduleReconnect(immediate: Boolean = false, rateLimited: Boolean = false) {
        if (!shouldRun) return
        // Only one pending reconnect at a time; extra requests are dropped.
        if (reconnectJob?.isActive == true) return
        // Backoff is 1000 ms shifted by the attempt, capped at exponent 5 and at 30000 ms: attempt
        // 0 gives 1000, attempt 3 gives 8000, and attempt 5 or more gives 32000, cut to 30000.
        val delayMs = when {
            immediate -> 0L
            rateLimited -> RATE_LIMIT_RECONNECT_DELAY_MS
            else -> minOf((1000L * (1L shl reconnectAttempt.coerceAtMost(5))), MAX_RECONNECT_DELAY_MS)
        }
        // The ++reconnectAttempt inside this message is the only place the attempt count grows, so
        // the backoff depends on this log line.
        Log.i(
            TAG,
            "scheduleReconnect(immediate=$immediate, rateLimited=$rateLimited, delayMs=$delayMs, attempt=${++reconnectAttempt})"
        )
        reconnectJob = scope.launch {
            if (delayMs > 0) delay(delayMs)
            // Rechecked after the delay because disconnect() may have run during the wait.
            if (!shouldRun) return@launch
            // Cleared before openStream() so connect() and the next failure's scheduleReconnect()
            // are not blocked by this finished job.
            reconnectJob = null
            openStream()
        }
    }

    private suspend fun replayMissedEvents(token: String) {
        // With no stored id there is nothing to replay and no fallback is requested.
        val sinceId = sessionStore.realtimeLastEventId?.takeIf { it.isNotBlank() } ?: return
        val url = ApiFactory.realtimeReplayUrl(token, sinceId)
        Log.i(TAG, "Replay starting sinceId=$sinceId")
        val request = Request.Builder().url(url).build()
        // A true result asks the caller for a full reload; any thrown error falls back to true
        // through getOrDefault.
        val shouldFallback = runCatching {
            client.newCall(request).execute().use { response ->
                Log.i(TAG, "Replay response code=${response.code}")
                if (response.code == 401) {
                    shouldRun = false
                    onUnauthorized()
                    return@use false
                }
                // Failed replies request the fallback, except 429, which returns false and leaves
                // recovery to the stream.
                if (!response.isSuccessful) {
                    return@use response.code != 429
                }
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@use false
                val json = JSONObject(body)
                // Accepts the events either under a "data" wrapper or at the top level.
                val data = json.optJSONObject("data") ?: json
                val events = data.optJSONArray("events") ?: JSONArray()
                Log.i(TAG, "Replay returned events=${events.length()}")
                for (index in 0 until events.length()) {
                    val event = events.optJSONObject(index) ?: continue
                    // The id advances per event, so a failure mid-list still keeps the progress
                    // made so far.
                    event.optString("id").trim().takeIf { it.isNotEmpty() }?.let {
                        sessionStore.realtimeLastEventId = it
                    }
                    val type = event.optString("type").trim()
                    if (type in RELEVANT_EVENT_TYPES) {
                        onRelevantEvent(type)
                    }
                }
                // A non-blank nextSinceId overrides the last per-event id.
                data.optString("nextSinceId").trim().takeIf { it.isNotEmpty() }?.let {
                    sessionStore.realtimeLastEventId = it
                }
                false
            }
        }.onFailure { error ->
            Log.e(TAG, "Replay failed error=${error.message}", error)
        }.getOrDefault(true)
        // Skipped once the manager has stopped, for example after the 401 branch above.
        if (shouldFallback && shouldRun) {
            Log.w(TAG, "Replay fallback required")
            onReplayFallbackRequired()
        }
    }
}
