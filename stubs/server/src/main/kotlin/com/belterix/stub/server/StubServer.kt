/*
 * A stand-in for the garage's HTTP server, NOT the real one. The real server is not part of this
 * code and can't be had; this small replacement serves, from an in-memory store, only the
 * endpoints that the app calls through data/remote/BelteRixApi.kt, plus the realtime stream and
 * replay that app/RealtimeStreamManager.kt reads. Everything is lost when it stops.
 *
 * Wire rules (../shared/reference/server-contract.md §1-§6): bare JSON bodies whose keys are the
 * property names of the app's data/remote classes; errors as ApiErrorEnvelope
 * {success:false, error:{code, message, statusCode, details}, timestamp, path}; versions start at 1
 * and rise by 1 per change; a stale expected version gets 409 VERSION_CONFLICT with
 * details.currentVersion; a repeated clientMutationId gets its first successful answer again.
 *
 * Start it in-process (tests), with com.belterix.stub.server.StubServer:
 *     val server = StubServer.start()      // port 0 = a free port; StubServer.start(8080) for a fixed one
 *     server.port                          // the bound port
 *     server.baseUrl                       // "http://localhost:<port>/"
 *     server.stop()
 * Each start() has its own fresh store, seeded with the users and roles of users.json.
 *
 * Start it from the command line: main() listens on 127.0.0.1, port args[0], else env PORT, else 8080:
 *     mvn -B -q -f stubs/server/pom.xml compile exec:java
 *
 * Realtime: GET /api/v1/realtime/stream?token=<jwt> (server-sent events, `id:`/`event:`/`data:`)
 * and GET /api/v1/realtime/replay?token=<jwt>&sinceId=<id> ({events, nextSinceId}; 410 when the id
 * is older than the buffer or from another run). Every other route but login, refresh,
 * forgot-password and reset-password wants `Authorization: Bearer <jwt>` (or ?token=).
 */
package com.belterix.stub.server

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StubServer {
    /** Starts a server on 127.0.0.1 at [port] (0 picks a free one) with a freshly seeded store. */
    fun start(port: Int = 0): Started {
        val store = Store.seeded()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/", Dispatcher(store, buildRoutes()))
        http.executor = pool
        http.start()
        return Started(http, pool, store)
    }

    private fun buildRoutes(): List<Route> = Router().apply {
        authRoutes()
        directoryRoutes()
        workshopRoutes()
        billingRoutes()
        reportRoutes()
        voiceRoutes()
    }.routes
}

/** A running stand-in: its bound [port], its [baseUrl], and [stop]. */
class Started internal constructor(
    private val http: HttpServer,
    private val pool: ExecutorService,
    private val store: Store,
) {
    val port: Int = http.address.port
    val baseUrl: String = "http://localhost:$port/"

    fun stop() {
        store.closeStreams()
        http.stop(0)
        pool.shutdownNow()
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("PORT")?.toIntOrNull() ?: 8080
    val server = StubServer.start(port)
    println("BelteRix server stand-in listening on http://localhost:${server.port}/ (127.0.0.1)")
    Thread.currentThread().join()
}

// ── HTTP plumbing ─────────────────────────────────────────────────────────────

class ApiError(val status: Int, val code: String, message: String, val details: Map<String, Any?>? = null) :
    RuntimeException(message)

fun validation(message: String): Nothing = throw ApiError(400, "VALIDATION_FAILED", message)
fun notFound(what: String, id: String?): Nothing = throw ApiError(404, "ENTITY_NOT_FOUND", "$what ${id.orEmpty()} not found")

/** A finished answer; handlers return one for non-JSON bodies, anything else is sent as JSON 200. */
class Reply(val status: Int, val bytes: ByteArray, val contentType: String)

fun jsonReply(status: Int, body: Any?) = Reply(status, Json.write(body).toByteArray(), "application/json; charset=utf-8")

internal fun errorReply(e: ApiError, path: String) = jsonReply(
    e.status,
    mapOf(
        "success" to false,
        "error" to mapOf("code" to e.code, "message" to e.message, "statusCode" to e.status, "details" to e.details),
        "timestamp" to isoNow(),
        "path" to path,
    ),
)

object Json {
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val any = moshi.adapter(Any::class.java).serializeNulls()
    fun parse(text: String): Any? = if (text.isBlank()) null else any.fromJson(text)
    fun write(value: Any?): String = any.toJson(value)
}

class Route(val method: String, pattern: String, val auth: Boolean, val handler: Call.() -> Any?) {
    val regex = Regex(pattern.replace(Regex("\\{[^/]+}"), "([^/]+)"))
}

class Router {
    val routes = mutableListOf<Route>()
    fun get(path: String, auth: Boolean = true, h: Call.() -> Any?) { routes += Route("GET", path, auth, h) }
    fun post(path: String, auth: Boolean = true, h: Call.() -> Any?) { routes += Route("POST", path, auth, h) }
    fun patch(path: String, auth: Boolean = true, h: Call.() -> Any?) { routes += Route("PATCH", path, auth, h) }
    fun delete(path: String, auth: Boolean = true, h: Call.() -> Any?) { routes += Route("DELETE", path, auth, h) }
}

/** One request: path parameters, query, parsed JSON body and the signed-in user. */
class Call(
    val s: Store,
    val params: List<String>,
    val query: Map<String, String>,
    val body: Map<String, Any?>,
) {
    lateinit var user: User

    fun p(i: Int) = params[i]
    fun str(vararg keys: String): String? = keys.firstNotNullOfOrNull { body[it] as? String }
    fun reqStr(vararg keys: String): String =
        str(*keys)?.takeIf { it.isNotBlank() } ?: validation("${keys.first()} is required")
    fun int(vararg keys: String): Int? = keys.firstNotNullOfOrNull {
        when (val v = body[it]) { is Number -> v.toInt(); is String -> v.trim().toIntOrNull(); else -> null }
    }
    fun dec(vararg keys: String): java.math.BigDecimal? = keys.firstNotNullOfOrNull { toDecimal(body[it]) }
    fun bool(vararg keys: String): Boolean? = keys.firstNotNullOfOrNull {
        when (val v = body[it]) { is Boolean -> v; is String -> v.toBooleanStrictOrNull(); else -> null }
    }
    fun list(vararg keys: String): List<*>? = keys.firstNotNullOfOrNull { body[it] as? List<*> }
    fun has(key: String) = body.containsKey(key)

    fun can(vararg perms: String) = user.isAdmin(s) || perms.any { it in s.permissionsOf(user) }
    fun need(vararg perms: String) {
        if (!can(*perms)) throw ApiError(403, "PERMISSION_DENIED", "You do not have permission (${perms.joinToString(" or ")})")
    }
    fun needAdmin() {
        if (!user.isAdmin(s)) throw ApiError(403, "PERMISSION_DENIED", "Only the garage owner may do this")
    }

    /** Replays the first successful answer for a repeated clientMutationId of this [kind]. */
    inline fun idem(kind: String, vararg keys: String, block: () -> Any?): Any? {
        val names = if (keys.isEmpty()) MUTATION_KEYS else keys
        val key = str(*names)?.takeIf { it.isNotBlank() } ?: return block()
        s.idempotent["$kind:$key"]?.let { return it }
        return block().also { s.idempotent["$kind:$key"] = it }
    }

    companion object {
        val MUTATION_KEYS = arrayOf("clientMutationId", "idempotencyKey", "mutationId", "eventId", "syncKey")
    }
}

internal fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

internal fun bearer(ex: HttpExchange, query: Map<String, String>): String? =
    ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        ?: query["token"] ?: query["access_token"]

internal class Dispatcher(private val store: Store, private val routes: List<Route>) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        if (ex.requestMethod == "GET" && path == "/api/v1/realtime/stream") return Realtime.stream(store, ex)
        val reply = try {
            dispatch(ex, path)
        } catch (e: ApiError) {
            errorReply(e, path)
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(ApiError(500, "INTERNAL_ERROR", e.message ?: e.toString()), path)
        }
        println("${ex.requestMethod} $path -> ${reply.status}")
        send(ex, reply)
    }

    private fun dispatch(ex: HttpExchange, path: String): Reply {
        val query = parseQuery(ex.requestURI.rawQuery)
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try {
            Json.parse(text) ?: emptyMap<String, Any?>()
        } catch (e: IOException) {
            validation("Malformed JSON body")
        }
        @Suppress("UNCHECKED_CAST")
        val map = body as? Map<String, Any?> ?: validation("The body must be a JSON object")
        for (route in routes) {
            if (route.method != ex.requestMethod) continue
            val match = route.regex.matchEntire(path) ?: continue
            val params = match.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
            synchronized(store) {
                val call = Call(store, params, query, map)
                if (route.auth) {
                    call.user = store.authenticate(bearer(ex, query))
                        ?: throw ApiError(401, "UNAUTHENTICATED", "Missing, invalid or expired access token")
                }
                val result = route.handler(call)
                return result as? Reply ?: jsonReply(200, result)
            }
        }
        throw ApiError(404, "NOT_FOUND", "No route for ${ex.requestMethod} $path")
    }
}

internal fun send(ex: HttpExchange, reply: Reply) {
    try {
        ex.responseHeaders.set("Content-Type", reply.contentType)
        if (reply.bytes.isEmpty()) {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        }
    } catch (_: IOException) {
    } finally {
        ex.close()
    }
}

// ── JWT (HS256, hand-built) ───────────────────────────────────────────────────

object Jwt {
    private val secret = "belterix-server-stand-in-secret".toByteArray()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    private fun mac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    fun sign(claims: Map<String, Any?>): String {
        val head = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = encoder.encodeToString(Json.write(claims).toByteArray())
        return "$head.$body.${encoder.encodeToString(mac("$head.$body"))}"
    }

    /** The claims of a well-signed, unexpired token, else null. */
    fun verify(token: String): Map<*, *>? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = encoder.encodeToString(mac("${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { Json.parse(String(Base64.getUrlDecoder().decode(parts[1]))) as? Map<*, *> }
            .getOrNull() ?: return null
        val exp = (claims["exp"] as? Number)?.toLong() ?: return null
        return claims.takeIf { exp > System.currentTimeMillis() / 1000 }
    }
}

// ── Realtime (server-sent events) ─────────────────────────────────────────────

internal object Realtime {
    fun stream(s: Store, ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery)
        val path = ex.requestURI.rawPath
        val queue = LinkedBlockingQueue<Event>()
        val backlog = synchronized(s) {
            if (s.authenticate(bearer(ex, query)) == null) null
            else {
                s.subscribers += queue
                val last = ex.requestHeaders.getFirst("Last-Event-ID") ?: query["lastEventId"]
                last?.let { s.eventsAfter(it) }.orEmpty()
            }
        }
        if (backlog == null) {
            send(ex, errorReply(ApiError(401, "UNAUTHENTICATED", "Missing, invalid or expired access token"), path))
            return
        }
        println("GET $path -> 200 (event stream open)")
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write(": connected\n\n".toByteArray())
            out.flush()
            backlog.forEach { write(out, it) }
            while (true) {
                val event = queue.poll(15, TimeUnit.SECONDS)
                if (event === Store.CLOSE) break
                if (event == null) out.write(": ping\n\n".toByteArray()) else write(out, event)
                out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            s.subscribers.remove(queue)
            runCatching { ex.close() }
        }
    }

    private fun write(out: OutputStream, e: Event) {
        out.write("id: ${e.id}\nevent: ${e.type}\ndata: ${Json.write(e.json())}\n\n".toByteArray())
        out.flush()
    }
}
