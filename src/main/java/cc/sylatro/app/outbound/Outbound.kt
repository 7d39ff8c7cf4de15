package cc.sylatro.app.outbound

import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asContextElement

/**
 * Records outbound calls, with the acting [Actor] and the redacted request and
 * response details, into the attached sink.
 */
object Outbound {

    /**
     * agentId is null for PHONE and OWNER.
     */
    data class Actor(val agentId: String?, val name: String) {
        companion object {
            val PHONE = Actor(null, "phone")
            val OWNER = Actor(null, "owner")
            fun agent(id: String, name: String) = Actor(id, name)
        }
    }

    /** Caller-supplied service, purpose and extra categories for an entry. */
    data class Hint(val service: String? = null, val purpose: String? = null, val categories: List<String> = emptyList())

    /**
     * Only the actor is carried into coroutines by context; the hint stays on this thread.
     */
    private val actorLocal: ThreadLocal<Actor> = ThreadLocal()
    private val hintLocal: ThreadLocal<Hint?> = ThreadLocal()

    /** The actor set on this thread; `PHONE` if nothing tagged it. */
    fun actor(): Actor = actorLocal.get() ?: Actor.PHONE

    /** Carries actor [a] into a coroutine as its thread-local actor. */
    fun context(a: Actor): CoroutineContext = actorLocal.asContextElement(a)

    /**
     * Null unless an enclosing on or hinted set one.
     */
    fun hint(): Hint? = hintLocal.get()

    /** Kill-switch for recording. Defaults to on. */
    @Volatile var recording: () -> Boolean = { true }

    /** While this returns true, [check] rejects every call with [Paused]. */
    @Volatile var paused: () -> Boolean = { false }

    @Volatile private var sink: ((OutboundEntry) -> Unit)? = null
    /** Entries recorded while no sink is attached; only the newest 200 are kept. */
    private val early = ConcurrentLinkedQueue<OutboundEntry>()

    /** Binds the sink and drains any entries recorded before it was attached. */
    fun attach(s: (OutboundEntry) -> Unit) {
        // The sink is set before the drain, so entries recorded during the drain go straight to it
        // and may interleave with older queued ones.
        sink = s
        while (true) {
            val e = early.poll() ?: break
            // Each drained entry is delivered on its own, so one sink failure does not drop the
            // rest.
            runCatching { s(e) }
        }
    }

    /**
     * Queued entries are discarded, not delivered.
     */
    internal fun detach() {
        sink = null
        early.clear()
    }

    /** Run [block] under actor [a] and hint [h]; restores the prior ones on exit. */
    fun <T> on(a: Actor?, h: Hint? = null, block: () -> T): T {
        val prevA = actorLocal.get(); val prevH = hintLocal.get()
        if (a != null) actorLocal.set(a)
        if (h != null) hintLocal.set(h)
        // Prior values are restored even when they were unset, so nested calls unwind correctly.
        try { return block() } finally { actorLocal.set(prevA); hintLocal.set(prevH) }
    }

    /** Run [block] attributing a hint (actor unchanged). */
    fun <T> hinted(h: Hint, block: () -> T): T = on(null, h, block)

    /** @throws Paused if [paused] is on; the rejected attempt is still recorded. */
    fun check(url: String, method: String, transport: String = "https") {
        // A failing paused predicate counts as not paused.
        if (runCatching { paused() }.getOrDefault(false)) {
            record(url, method, transport, status = 0, error = "paused: ${Paused.MESSAGE}",
                startedAt = System.currentTimeMillis())
            throw Paused()
        }
    }

    /**
     * Builds the entry and hands it to the sink, or queues it until one is
     * attached. Best-effort: it never throws (any failure is swallowed).
     */
    fun record(
        url: String,
        method: String,
        transport: String = "https",
        headers: Map<String, String>? = emptyMap(),
        sent: ByteArray? = null,
        sentBytes: Long = sent?.size?.toLong() ?: 0L,
        sentType: String? = headers?.entries?.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value,
        status: Int,
        receivedBytes: Long = -1L,
        received: ByteArray? = null,
        receivedType: String? = null,
        error: String? = null,
        startedAt: Long,
        durationMs: Long = System.currentTimeMillis() - startedAt,
        actor: Actor? = null,
        hint: Hint? = null,
    ) {
        runCatching {
            // The lambda is inline, so this return leaves record entirely and nothing is built.
            if (!recording()) return
            val e = build(url, method, transport, headers.orEmpty(), sent, sentBytes, sentType,
                status, receivedBytes, received, receivedType, error, startedAt, durationMs,
                actor ?: this.actor(), hint ?: this.hint())
            val s = sink
            if (s == null) {
                early.add(e)
                // Drops the oldest first: the 201st queued entry evicts the first.
                while (early.size > 200) early.poll()
                // A sink attached after the read above has already drained the queue, so drain again.
                sink?.let { t -> while (true) { val q = early.poll() ?: break; runCatching { t(q) } } }
            } else {
                s(e)
            }
        }
    }

    /** Filled in by a [call] block with what the request sent and got back. */
    class Meter {
        var status = 0
        /**
         * -1 marks the response size as unknown, matching record's default.
         */
        var receivedBytes = -1L
        var received: ByteArray? = null
        var receivedType: String? = null
        var sent: ByteArray? = null
        /**
         * Used only when sent is null.
         */
        var sentBytes = 0L
        var sentType: String? = null
        val headers = LinkedHashMap<String, String>()
    }

    /** Runs [block] with a [Meter] and records the call, whether it returns or throws. */
    inline fun <T> call(
        url: String,
        method: String = "GET",
        transport: String = "https",
        actor: Actor? = null,
        hint: Hint? = null,
        block: Meter.() -> T,
    ): T {
        // Runs before the meter and clock start, so a paused call throws here and check alone
        // records it.
        check(url, method, transport)

        val m = Meter()
        val startedAt = System.currentTimeMillis()
        var err: String? = null
        try { return m.block() }
        catch (t: Throwable) { err = "${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}"; throw t }
        finally {
            // Runs in finally so failed calls are logged too; when the block set sent, its array
            // length wins over sentBytes.
            record(url, method, transport, m.headers, m.sent,
                if (m.sent != null) m.sent!!.size.toLong() else m.sentBytes,
                m.sentType, if (err != null && m.status == 0) 0 else m.status, m.receivedBytes,
                m.received, m.receivedType, err, startedAt, actor = actor, hint = hint)
        }
    }

    // ── compose ─────────────────────────────────────────────────────
    internal fun build(
        url: String,
        method: String,
        transport: String,
        headers: Map<String, String>,
        sent: ByteArray?,
        sentBytes: Long,
        sentType: String?,
        status: Int,
        receivedBytes: Long,
        received: ByteArray?,
        receivedType: String?,
        error: String?,
        startedAt: Long,
        durationMs: Long,
        actor: Actor,
        hint: Hint?,
    ): OutboundEntry {
        val uri = runCatching { URI(url) }.getOrNull()
        // Fall back to a hand parse of the host when the URL isn't a valid URI.
        val host = uri?.host ?: url.substringAfter("://").substringBefore('/').substringBefore('?')

        // Locale.ROOT keeps case folding the same on every device locale; IPv6 brackets go, so
        // "[::1]" becomes "::1".
        val hostLower = host.lowercase(Locale.ROOT).removePrefix("[").removeSuffix("]")
        // An empty or unparsed path is stored as "/".
        val pathPart = uri?.rawPath?.ifEmpty { "/" } ?: "/"
        val query = Redact.query(uri?.rawQuery)
        val cls = Classifier.classify(hostLower, pathPart, method)
        // Request bodies are passed a limit of 8192 and responses 2048.
        val bodyStr = sent?.let { Redact.body(it, sentType, Redact.MAX_REQUEST_PREVIEW) }
        // Keeps first-seen order and drops duplicates across classifier, hint and detectors.
        val catSet = linkedSetOf<String>()
        catSet.addAll(cls.categories)
        hint?.categories?.let { catSet.addAll(it) }
        catSet.addAll(Detect.fromQuery(query))
        sent?.let { catSet.addAll(Detect.fromBody(it, sentType)) }
        catSet.addAll(Detect.fromHeaders(headers))
        // An exact location makes the coarse one redundant.
        if ("location_exact" in catSet) catSet.remove("location_1km")

        // A hint's service overrides the classifier's.
        val service = hint?.service ?: cls.service
        return OutboundEntry(
            ts = startedAt,
            host = hostLower,
            service = service,
            method = method.uppercase(),
            path = Redact.path(pathPart),
            purpose = hint?.purpose ?: cls.purpose,
            agentId = actor.agentId,
            agent = actor.name,
            categories = catSet.toList(),
            bytesSent = sent?.size?.toLong() ?: sentBytes,
            bytesReceived = receivedBytes,
            status = status,
            error = error?.let { Redact.text(it, 300) },
            durationMs = durationMs.coerceAtLeast(0),
            transport = transport,
            query = query,
            headers = Redact.headers(headers),
            requestDigest = sent?.let { sha256(it) },
            requestType = sentType?.substringBefore(';')?.trim(),
            requestPreview = bodyStr,
            responseType = receivedType?.substringBefore(';')?.trim(),
            responsePreview = received?.let {
                Redact.body(it, receivedType, Redact.MAX_RESPONSE_PREVIEW)
            },
        )
    }

    /**
     * Lowercase hex, always 64 characters.
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Thrown by [check] while [paused] is on. */
    class Paused : IOException(MESSAGE) {
        companion object { const val MESSAGE = "External calls are paused on this phone. The owner can turn them back on in Sylatro's Agents tab." }
    }
}
