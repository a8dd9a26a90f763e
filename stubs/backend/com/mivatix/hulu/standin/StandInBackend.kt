// Stand-in: the app's backend and the Google Places API as one small in-memory HTTP server (JDK
// com.sun.net.httpserver), because neither can be had here. Started in-process by tests and by the
// start command; every start loads fresh state from stubs/backend/seed.json.
package com.mivatix.hulu.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A signed-in session, as AuthSessionStore keeps it. */
data class StandInSession(val token: String, val userId: String)

/**
 * A running stand-in backend. Start one with [StandInBackend.start] (per test is fine: it binds in
 * milliseconds) and [stop] it afterwards. The accessors read its state for assertions.
 */
class StandInBackend private constructor(
    /** The URL it serves, also the Places base URL. */
    val baseUrl: String,
    private val server: HttpServer,
    private val executor: ExecutorService,
    private val store: StandInStore,
) {
    private val routes: List<Route> = buildList {
        authRoutes(store)
        catalogueRoutes(store)
        jobRoutes(store)
        employerRoutes(store)
        agentRoutes(store)
        accountRoutes(store)
        placesRoutes(store)
    }

    companion object {
        /** The app's setting (src/main/res/values/settings.xml api_base_url). */
        const val DEFAULT_BASE_URL = "http://127.0.0.1:18765"
        const val DEFAULT_SEED = "stubs/backend/seed.json"

        @Volatile
        private var running: StandInBackend? = null

        /**
         * Binds the host and port of [baseUrl] (port 0 picks a free one, see [baseUrl]) and serves
         * fresh state from [seedFile], read relative to the working directory (the project root).
         * A backend still running from an earlier start is stopped first.
         */
        @JvmStatic
        @JvmOverloads
        fun start(baseUrl: String = DEFAULT_BASE_URL, seedFile: File = File(DEFAULT_SEED)): StandInBackend {
            running?.stop()
            val uri = URI(baseUrl)
            val server = HttpServer.create(InetSocketAddress(uri.host, if (uri.port < 0) 80 else uri.port), 64)
            val actual = "${uri.scheme}://${uri.host}:${server.address.port}"
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
            val backend = StandInBackend(actual, server, executor, StandInStore(seedFile, actual))
            server.createContext("/") { backend.handle(it) }
            server.executor = executor
            server.start()
            running = backend
            return backend
        }
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        if (running === this) running = null
    }

    // ---- test controls

    /** Signs in the test account [username] (created when new) and returns its session. */
    fun createSession(username: String): StandInSession = synchronized(store) {
        val user = store.findOrCreateUser("test:$username", username, "test")
        StandInSession(store.newSession(user), user.id)
    }

    /** The backend stops accepting [token]: requests carrying it get 401. */
    fun expireToken(token: String) = synchronized(store) { store.sessions.remove(token); Unit }

    /** The reviewer's decision on a pending job; the owner gets a message about it. */
    @JvmOverloads
    fun review(jobId: String, approved: Boolean, reasonCodes: List<String> = emptyList(), reviewer: String = "Reviewer"): Job =
        synchronized(store) { store.review(jobId, approved, reasonCodes, reviewer).copy() }

    /** How long a job-agent task stays "processing". */
    var agentTaskMillis: Long
        get() = synchronized(store) { store.agentTaskMillis }
        set(value) = synchronized(store) { store.agentTaskMillis = value }

    // ---- state, read for assertions (copies)

    fun user(userId: String): User? = synchronized(store) { store.users[userId]?.copy() }

    fun users(): List<User> = synchronized(store) { store.users.values.map { it.copy() } }

    /** Job ids, newest first. */
    fun favorites(userId: String): List<String> = synchronized(store) { store.favorites[userId].newestFirst() }

    fun viewed(userId: String): List<String> = synchronized(store) { store.viewed[userId].newestFirst() }

    fun contacted(userId: String): List<String> = synchronized(store) { store.contacted[userId].newestFirst() }

    fun job(jobId: String): Job? = synchronized(store) { store.jobs[jobId]?.copy() }

    fun jobs(): List<Job> = synchronized(store) { store.jobs.values.map { it.copy() } }

    fun companies(userId: String): List<Company> = synchronized(store) {
        store.companies.values.filter { it.ownerId == userId }.map { it.copy() }
    }

    fun messages(userId: String): List<Message> = synchronized(store) {
        store.messages.filter { it.userId == userId }.map { it.copy() }
    }

    fun feedbacks(userId: String? = null): List<Feedback> = synchronized(store) {
        store.feedbacks.filter { userId == null || it.userId == userId }
    }

    fun events(userId: String? = null): List<BehaviorEvent> = synchronized(store) {
        store.events.filter { userId == null || it.userId == userId }
    }

    fun intention(userId: String): Intention? = synchronized(store) { store.intentions[userId]?.copy() }

    fun uploads(): List<Upload> = synchronized(store) { store.uploads.values.map { it.copy() } }

    fun agentProfile(userId: String): AgentCriteria? = synchronized(store) { store.agentProfiles[userId] }

    fun requests(): List<RecordedRequest> = synchronized(store) { store.requests.toList() }

    private fun Map<String, Interaction>?.newestFirst(): List<String> =
        orEmpty().values.sortedByDescending { it.at }.map { it.jobId }

    // ---- serving

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                dispatch(exchange)
            } catch (e: Exception) {
                envelope(500, 500, e.toString(), null)
            }
            write(exchange, reply)
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath
        val places = path.startsWith("/v1/")
        return try {
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes()
            // Literal paths (/jds/my-posted) win over patterns (/jds/{id}): fewest captures first.
            val matching = routes.mapNotNull { route -> route.regex.matchEntire(path)?.let { route to it } }
                .sortedBy { it.second.groupValues.size }
            if (matching.isEmpty()) throw ApiError(404, "no such endpoint: $method $path")
            val (route, match) = matching.firstOrNull { it.first.method == method }
                ?: throw ApiError(405, "method $method not allowed on $path")
            val call = Call(method, path, query, exchange.requestHeaders, body, match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") })
            synchronized(store) {
                try {
                    authenticate(call, route.auth)
                } finally {
                    store.requests += RecordedRequest(method, path, query, call.user?.id, call.targetLang)
                }
                val result = route.handler(call)
                if (route.raw) result as Reply else envelope(200, 0, "ok", result)
            }
        } catch (e: ApiError) {
            if (places) googleError(e.status, e.message.orEmpty()) else envelope(e.status, e.code, e.message.orEmpty(), null)
        }
    }

    private fun authenticate(call: Call, auth: Auth) {
        if (auth == Auth.NONE) return
        val header = call.headers.getFirst("Authorization")?.trim()
        if (header.isNullOrEmpty()) {
            if (auth == Auth.REQUIRED) throw ApiError(401, "sign-in required", 1002)
            return
        }
        val token = header.removePrefix("Bearer").trim()
        val user = store.sessions[token]?.let { store.users[it] } ?: throw ApiError(401, "session expired or invalid", 1002)
        call.user = user
        call.targetLang?.let { user.language = it }
    }

    private fun write(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        // No keep-alive: a backend restarted between tests never meets a stale pooled connection.
        exchange.responseHeaders.set("Connection", "close")
        if (reply.status == 204 || exchange.requestMethod.equals("HEAD", true)) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        }
    }
}
