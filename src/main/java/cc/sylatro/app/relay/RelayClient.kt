/*
 * Keeps an authenticated WebSocket session open to a relay and runs the jobs the relay delivers
 * against the local API, sending each result back. run loops while its coroutine is active: when
 * enabled, it calls connected. connected fetches a signed challenge, opens the socket and launches
 * a heartbeat and a reader. When a session ends, run backs off with jitter, doubling the wait up
 * to a minute unless wake cuts it short. The socket listener feeds text frames into a bounded
 * channel that the reader drains. Jobs run on at most two workers, are claimed in arrival order
 * per agent grant generation, and keep an entry in results until the relay acknowledges them.
 * execute matches the grant, claims the sequence against replay, opens sealed payloads, dispatches
 * within the deadline, audits the job and seals the reply.
 */
package cc.sylatro.app.relay

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.outbound.OutboundInterceptor
import kotlin.random.Random
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RelayClient(private val service: BridgeService) {
    internal val app = service.application as BridgeApp
    val store = RelayStore(app)
    /**
     * Redirects are not followed, so a 3xx reply from the relay fails the isSuccessful check in
     * post; a 302, for example, becomes "Relay refused request (302)".
     */
    private val http = OkHttpClient.Builder().addInterceptor(OutboundInterceptor).followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * The dispatcher hands each decoded job request to this ApiServer instance.
     */
    private val api = ApiServer(service, emptyList(), app.settings.port).apply { prepareRelay() }
    internal val dispatcher = RelayDispatcher(app, api)
    /**
     * Volatile because wake and disable read it from other threads than the session coroutine; it
     * is null between sessions, so their sends do nothing then.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * Keys have the form "agent:generation:jobId"; disable and the end of each session cancel
     * every entry.
     */
    internal val active = ConcurrentHashMap<String, Job>()
    internal val wakeups = Channel<Unit>(Channel.CONFLATED)

    /** Wake a parked [run] now rather than sleeping out the backoff
     *  window. The channel is conflated, so repeated wakes collapse
     *  into a single pending token. */
    fun wake() { wokenAt = System.currentTimeMillis(); pushSent = null; socket?.send("{\"type\":\"ping\"}"); wakeups.trySend(Unit) }
    /**
     * enabled is persisted first, so the next pass of run parks in "Off" instead of reconnecting
     * once the close ends the session.
     */
    fun disable() {
        store.enabled = false
        socket?.send("{\"type\":\"off\"}"); socket?.close(1000, "owner_disabled")
        active.values.forEach(Job::cancel)
        store.agents().forEach { app.platform.invalidate(it.getString("id")) }
        status = "Off"
    }

    /**
     * The require throws unless the base URL ends in "/d/" plus this device id; for example, base
     * ".../d/abc" with device "abc" passes. An empty token sends the challenge proof instead of
     * enrolling. enabled is set only if the post did not throw.
     */
    suspend fun enroll(token: String) = withContext(Dispatchers.IO) {
        require(store.base.endsWith("/d/${store.device}")) { "Relay URL must match this device id" }
        val body = store.enrollment().put("token", token)
        if (token.isEmpty()) post("/challenge", store.challengeProof()) else post("/enroll", body)
        store.enabled = true
    }

    /**
     * Blocking call; callers run it on Dispatchers.IO. source.request(65_537) is true once 65,537
     * bytes are buffered, so a body of 65,536 bytes is the largest one accepted.
     */
    internal fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(store.base + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Relay refused request (${response.code})")
            val text = response.body?.source()?.let { if (it.request(65_537)) error("Relay response exceeds limit") else it.readUtf8() }
                ?: error("Empty relay response")
            return JSONObject(text)
        }
    }

    /**
     * Backoff trace: each wait is delay plus 0–499 ms. Without a wake it grows 1 s, 2 s, 4 s … 32
     * s, then is capped at 60 s. A wake resets it to 1 s. A session that ends without throwing
     * also resets it, but run still waits once before reconnecting.
     */
    suspend fun run() {
        var delay = 1000L
        try {
            while (currentCoroutineContext().isActive) {
                // With relaying off or no base URL, run polls once a second and makes no network
                // calls.
                if (!store.enabled || store.base.isEmpty()) {
                    status = "Off"; delay(1000); continue
                }
                try {
                    connected()
                    delay = 1000
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    status = "Disconnected; retrying"
                }
                val wait = delay + (Random.nextLong(500))
                // Sleep out the backoff, but a wake() ends the wait early.
                val woke = withTimeoutOrNull(wait) { wakeups.receive() } != null
                delay = if (woke) 1000 else (delay * 2).coerceAtMost(60_000)
            }
        } finally {
            // This closes the socket and shuts down the OkHttp dispatcher and connection pool that
            // post and connected also use.
            socket?.close(1000, "listener_stopped")
            http.dispatcher.executorService.shutdown(); http.connectionPool.evictAll()
        }
    }

    /**
     * coroutineScope ties the heartbeat and reader to this session. connected returns when the
     * socket closes, and throws on a failed open, a timeout or a heartbeat failure, which run
     * turns into a retry.
     */
    private suspend fun connected() = coroutineScope {
        status = "Connecting"
        // The nonce and its expiry come from the relay over HTTP first; the socket request is
        // signed with them.
        val challenge = withContext(Dispatchers.IO) { fetchChallenge(this@RelayClient) }
        val inbound = Channel<String>(16)
        val reader = CompletableDeferred<Unit>(); val opened = CompletableDeferred<Unit>()
        val request = Request.Builder().url(store.base.replaceFirst("https://", "wss://") + "/socket")
            .header("X-Relay-Nonce", challenge.getString("nonce"))
            .header("X-Relay-Signature", store.sign(challenge.getString("nonce"), challenge.getLong("until"))).build()
        val session = http.newWebSocket(request, socketListener(reader, inbound, opened))
        socket = session
        val results = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
        val workers = Semaphore(2)
        // Shared with the heartbeat and reader coroutines.
        val ponged = Ref.ObjectRef<CompletableDeferred<Unit>>().apply { element = CompletableDeferred(Unit) }
        // Timestamp of the last parseable frame; the reader writes it and the heartbeat reads it.
        val alive = Ref.LongRef().apply { element = System.currentTimeMillis() }
        val fingerprint = Ref.ObjectRef<String>().apply { element = "" }
        pushSent = null
        try {
            // onFailure completes opened exceptionally, so a refused handshake throws here before
            // the 20 s limit.
            withTimeoutOrNull(20_000) { opened.await() } ?: error("Relay socket did not open")
            status = "Connected"; service.refreshNotification()
            val heartbeat = launch { heartbeat(fingerprint, session, alive) }
            val worker = launch { reader(inbound, alive, results, workers, session, ponged) }
            // The session lasts until the listener completes reader. If the heartbeat throws
            // first, the scope cancels the reader and rethrows.
            reader.await(); heartbeat.cancelAndJoin(); worker.cancelAndJoin()
        } finally {
            // Session teardown: running jobs and pending acks are cancelled, agents are
            // invalidated with the platform, and the operations map is emptied so none of it
            // outlives the socket.
            active.values.forEach(Job::cancel); active.clear(); results.values.forEach { it.cancel() }
            inbound.close(); session.cancel(); socket = null
            store.agents().forEach { app.platform.invalidate(it.getString("id")) }
            operations.clear()
            status = "Disconnected"; service.refreshNotification()
        }
    }

    /** The relay's challenge for the next socket (see [ConnectedChallenge]). */
    private suspend fun fetchChallenge(client: RelayClient): JSONObject = ConnectedChallenge(client).run()

    /** The session's heartbeat (see [ConnectedHeartbeat]); throws when the relay goes quiet. */
    private suspend fun CoroutineScope.heartbeat(fingerprint: Ref.ObjectRef<String>, ws: WebSocket, alive: Ref.LongRef) =
        ConnectedHeartbeat(this@RelayClient, fingerprint, ws, alive).run(this)

    /** Feeds the socket's text frames to [inbound]; completes [opened] when the socket opens and
     *  [reader] when it ends (exceptionally on a failure, so [run] backs off). */
    private fun socketListener(reader: CompletableDeferred<Unit>, inbound: Channel<String>, opened: CompletableDeferred<Unit>) =
        object : WebSocketListener() {
            // opened is completed once; a later completeExceptionally from onFailure has no effect
            // on it.
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A reader that can't keep up ends the session rather than dropping frames.
                if (inbound.trySend(text).isFailure) { webSocket.cancel(); reader.completeExceptionally(IllegalStateException("Inbound queue full")) }
            }
            // The relay's close is answered with a normal close, and the session ends without
            // waiting for onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); reader.complete(Unit) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { reader.complete(Unit) }
            // Failing reader as well makes connected throw, so run backs off.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                opened.completeExceptionally(t); reader.completeExceptionally(t)
            }
        }

    /**
     * Reads the relay's frames: a pong (or any frame) proves the relay alive, a ping is answered,
     * an ack releases the result it names, and a job runs through [execute] on one of [workers]
     * and its result is sent back. Jobs of one grant are claimed in the order they arrived.
     */
    private suspend fun reader(
        inbound: Channel<String>, alive: Ref.LongRef, results: ConcurrentHashMap<String, CompletableDeferred<Unit>>,
        workers: Semaphore, ws: WebSocket, ponged: Ref.ObjectRef<CompletableDeferred<Unit>>,
    ) = coroutineScope {
        // The claim of the latest job per grant generation; the next job waits for it.
        val claims = HashMap<String, Deferred<Unit>>()
        // The loop ends when the channel is closed in connected's teardown or the scope is
        // cancelled.
        for (text in inbound) {
            // Unparseable text is skipped and does not count as a sign of life.
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: continue
            alive.element = System.currentTimeMillis()
            when (frame.optString("type")) {
                "pong" -> ponged.element.complete(Unit)
                "ping" -> ws.send("{\"type\":\"pong\"}")
                "ack" -> results[frame.optString("id")]?.complete(Unit)
                "job" -> {
                    // A job arrives either nested under "job" or as the frame itself.
                    val job = frame.optJSONObject("job") ?: frame
                    val id = job.optString("id")
                    // A job redelivered while its result is still on the way is not run twice.
                    if (id.isEmpty() || results.containsKey(id)) continue
                    val ack = CompletableDeferred<Unit>()
                    results[id] = ack
                    // Example: agent "a1", generation "3" gives chain "a1:3". A second job on that
                    // chain gets the first job's claimed as before and waits until the first job
                    // has consumed its sequence or ended.
                    val chain = "${job.optString("agent_id")}:${job.optString("generation")}"
                    val before = claims[chain]
                    val claimed = CompletableDeferred<Unit>()
                    claims[chain] = claimed
                    // The permit goes back once the result is sent, or when the job ends first.
                    val permit = AtomicBoolean(false)
                    // permit is set only after acquire, and getAndSet makes release happen at most
                    // once. A job cancelled before acquiring releases nothing, and one freed after
                    // sending is not released again on completion.
                    val free = { if (permit.getAndSet(false)) workers.release() }
                    val key = "$chain:$id"
                    // LAZY start lets the active entry and completion handler be registered before
                    // the body runs; otherwise the finally's active.remove could run before
                    // active[key] is set and leave a stale entry.
                    val started = launch(start = CoroutineStart.LAZY) {
                        try {
                            before?.await(); workers.acquire(); permit.set(true)
                            val response = try {
                                execute(job, before, claimed)
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                // Failures thrown from execute before its own try (revoked grant,
                                // device mismatch, replay, a missing field) end up here. An
                                // ApiError keeps its status, so a revoked grant gives 403
                                // agent_revoked; a JSONException gives 400 invalid_job.
                                JSONObject().put("status", if (exception is ApiError) exception.http else 400)
                                    .put("body", JSONObject().put("error", if (exception is ApiError) exception.code else "invalid_job"))
                            }
                            val raw = JSONObject().put("type", "result").put("id", id).put("result", response).toString()
                            val sentAt = System.currentTimeMillis()
                            val sent = ws.send(raw)
                            // ws.send returns false when OkHttp won't queue the frame; the failure
                            // is logged with the result.
                            recordResult(job, raw, response, sentAt, if (sent) null else "socket queue full")
                            free()
                            // The relay acknowledges each result; until then a redelivery is ignored.
                            if (sent) withTimeoutOrNull(30_000) { ConnectedReaderJob(ack).run() }
                        } finally {
                            // A job that failed before its claim must not hold up the next one.
                            claimed.complete(Unit)
                            // Once results no longer holds the id, a later redelivery is run again
                            // and is then refused by store.claim with 409.
                            results.remove(id); active.remove(key)
                        }
                    }
                    active[key] = started
                    started.invokeOnCompletion { free() }
                    started.start()
                }
            }
        }
    }

    /** Record an outgoing relay WebSocket frame in the outbound log. */
    internal fun frame(direction: String, raw: String, explanation: String, tags: List<String>, informative: Boolean) {
        // The logged URL is derived the same way as the socket URL in connected.
        val url = store.base.replaceFirst("https://", "wss://") + "/socket"
        val bytes = raw.toByteArray()
        Outbound.record(url, "SEND", "wss", null, bytes, 0, "application/json",
            if (informative) 101 else 0, 0, null, null, if (informative) null else "socket queue full",
            System.currentTimeMillis(), 0, Outbound.Actor.PHONE,
            Outbound.Hint("Sylatro relay", "Relay frame \"$direction\": $explanation", tags))
    }

    /** Record a relay-mediated reply to an agent in the outbound log.
     *  The body is kept only when the relay can read it; sealed
     *  replies are logged by size alone. */
    internal fun recordResult(job: JSONObject, raw: String, response: JSONObject, sentAt: Long, failure: String?) {
        // The display name is the grant's non-empty name, then the app's agent name, then the raw
        // id; for example, an empty grant name with no app agent logs the id itself.
        val claim = store.agents().firstOrNull { it.optString("id") == job.optString("agent_id") }
        val agentId = job.optString("agent_id")
        val agentName = claim?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: app.agents.get(agentId)?.name ?: agentId
        // A reply counts as sealed when it carries sealed fields or the grant's mode is "sealed";
        // only its byte size is logged then.
        val sealed = response.has("ciphertext") || response.has("enc") || claim?.optString("mode") == "sealed"
        val body = if (sealed) null else raw.toByteArray()
        val url = store.base.replaceFirst("https://", "wss://") + "/socket"
        val bytes = raw.toByteArray()
        Outbound.record(url, "SEND", "wss", null, body, bytes.size.toLong(), "application/json",
            if (failure == null) 101 else 0, 0, null, null, failure,
            sentAt, 0,
            Outbound.Actor.agent(agentId, agentName),
            Outbound.Hint("Sylatro relay",
                if (sealed) "Relayed reply to the agent (end-to-end encrypted; the relay can't read it)"
                else "Relayed reply to the agent (the relay can read it)",
                categories = listOf("api_result") + if (sealed) listOf("encrypted") else emptyList()))
    }

    /**
     * execute fills this when a reply body carries both "command" and "id"; the teardown in
     * connected clears it.
     */
    internal val operations = ConcurrentHashMap<String, Pair<String, String>>() // request -> grant/relay operation
    @Volatile var status = "Off"
        private set
    @Volatile internal var wokenAt = 0L
    @Volatile internal var pushSent: String? = null
    /**
     * The grant must match the job's id, generation and mode, or the job gets 403. claimed is
     * completed only after store.claim succeeds, so jobs of one chain consume their sequences in
     * arrival order.
     */
    internal suspend fun execute(job: JSONObject, before: Deferred<Unit>? = null, claimed: CompletableDeferred<Unit>? = null): JSONObject {
        before?.await()
        val grant = store.agents().firstOrNull {
            it.getString("id") == job.getString("agent_id") && it.getString("generation") == job.getString("generation")
                && it.getString("mode") == job.getString("mode")
        } ?: throw ApiError(403, "agent_revoked", "No such relay grant")
        require(job.getString("device_id") == store.device); val sealed = grant.getString("mode") == "sealed"
        val relayRequest: String; var sequence = 0L
        var deadline = job.getLong("deadline"); var created = job.getLong("created_at")
        val request = if (sealed) {
            val encrypted = job.getJSONObject("payload"); relayRequest = encrypted.getString("request_id")
            // The request id must be 8 to 128 characters from letters, digits, "_" and "-". The
            // sealed deadline must equal the outer one, and the AAD binds device, grant,
            // generation, request id, deadline, sequence and direction.
            require(Regex("[A-Za-z0-9_-]{8,128}").matches(relayRequest)); sequence = encrypted.getLong("seq"); deadline = encrypted.getLong("deadline")
            require(deadline == job.getLong("deadline")); val aad = Sealed.aad(store.device, grant.getString("id"), grant.getString("generation"), relayRequest, deadline, sequence, "request")
            JSONObject(String(Sealed.open(store.hpke(), grant.getString("peer"), encrypted, aad))).also { created = it.getLong("created_at") }
                .also { if (!store.claim(grant.getString("id"), grant.getString("generation"), sequence, relayRequest)) throw ApiError(409, "replay_rejected", "Sequence already consumed") }
                .getJSONObject("request")
        } else {
            // Plain jobs are claimed by their outer seq alone. Sealed ones are claimed only after
            // decryption succeeds, using the sealed seq and request id.
            if (!store.claim(grant.getString("id"), grant.getString("generation"), job.getLong("seq"))) throw ApiError(409, "replay_rejected", "Job already consumed")
            relayRequest = ""
            job.getJSONObject("payload")
        }
        claimed?.complete(Unit)
        val result = try {
            // The remaining time must be 1 ms to 30 minutes. Deadline now+2000 runs with a 2000 ms
            // limit; a past deadline or one 40 minutes ahead gives 409.
            if ((deadline - System.currentTimeMillis()) !in 1..1_800_000) throw ApiError(409, "deadline_expired", "Deadline invalid or expired")
            // coerceAtLeast(1) guards against the deadline passing between the check and this
            // line.
            val result = withTimeoutOrNull((deadline - System.currentTimeMillis()).coerceAtLeast(1)) {
                withContext(Dispatchers.IO) { dispatcher.dispatch(grant, request, deadline, created, job) }
            } ?: throw ApiError(409, "deadline_expired", "Deadline invalid or expired")
            // The body is taken from "body", or else parsed from the text of the first MCP content
            // item.
            val body = result.optJSONObject("body") ?: result.optJSONObject("mcp")?.optJSONObject("result")?.optJSONArray("content")
                ?.optJSONObject(0)?.optString("text")?.let { text -> runCatching { JSONObject(text) }.getOrNull() }
            if (body?.has("command") == true && body.has("id")) operations[job.getString("id")] = grant.getString("id") to body.getString("id")
            result
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
            // Unexpected errors during dispatch become 500 request_failed; an ApiError keeps its
            // own status and code.
            JSONObject().put("status", if (exception is ApiError) exception.http else 500)
                .put("body", JSONObject().put("error", if (exception is ApiError) exception.code else "request_failed"))
        }
        // Every job that reaches this point is audited, failures included, with the status taken
        // from the result.
        app.audit.append(JSONObject().put("agent_id", grant.getString("id")).put("endpoint", "relay:${grant.getString("mode")}")
            .put("result", result.optInt("status")).put("request_id", job.getString("id")))
        if (!sealed) return result
        // The reply is sealed with the request's AAD except that the direction is "response".
        // request_id, deadline and seq are added outside the ciphertext.
        val aad = Sealed.aad(store.device, grant.getString("id"), grant.getString("generation"), relayRequest, deadline, sequence, "response")
        return Sealed.seal(store.hpke(), grant.getString("peer"), result.toString().toByteArray(), aad)
            .put("request_id", relayRequest).put("deadline", deadline).put("seq", sequence)
    }

}
