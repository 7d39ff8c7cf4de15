package cc.sylatro.app.api

/**
 * In-memory cache for Idempotency-Key, scoped per agent.
 *
 * Three states per key: absent (new), claimed (first POST running), done (response stored).
 * Only 2xx is cached, so a retry after a 4xx/5xx is allowed to execute again. Stored bodies are
 * capped in total size, and media bodies are dropped after `mediaKeepMs`, so idempotency cannot
 * become a hidden second copy of media storage.
 */
class IdempotencyCache(
    private val clock: () -> Long = System::currentTimeMillis,
    private val keepMs: Long = 24 * 60 * 60 * 1000L,
    private val mediaKeepMs: Long = 15 * 60 * 1000L,
    private val maxEntries: Int = 20_000,
    private val maxBodyBytes: Long = 48L * 1024 * 1024,
) {
    class Stored(
        val status: Int,
        val contentType: String,
        val body: ByteArray?,
        val headers: Map<String, String>,
        val doneAt: Long,
        val isMedia: Boolean,
        val route: String = "",
    )

    sealed class Claim {
        object New : Claim() // the caller now owns execution; MUST finish() or abandon()
        object Running : Claim() // another request holds the key
        object Mismatch : Claim() // key reused for a different route
        object Full : Claim() // cache is at its entry limit
        object Expired : Claim() // stored response exists but its body is no longer kept
        class Done(val stored: Stored) : Claim()
    }

    private val done = LinkedHashMap<String, Stored>() // insertion-ordered for prune order
    private val running = HashMap<String, String>()

    private var bodyBytes = 0L

    /**
     * The NUL separator keeps agent and key apart, so ("ab", "c") and ("a", "bc") give different
     * storage keys. Keys that match KEY_RE can never contain NUL, but claim does not check KEY_RE
     * itself.
     */
    private fun storageKey(agentId: String, key: String) = "$agentId\u0000$key"

    @Synchronized
    fun claim(
        agentId: String,
        key: String,
        route: String = "",
    ): Claim {
        // Pruning first stops stale entries from counting toward Full or being replayed after
        // keepMs.
        prune()
        val k = storageKey(agentId, key)
        done[k]?.let {
            if (it.route != route) return Claim.Mismatch
            // A body dropped by the byte budget or media expiry yields Expired, never a re-run
            // under the same key.
            return if (it.body == null) Claim.Expired else Claim.Done(it)
        }
        running[k]?.let { return if (it == route) Claim.Running else Claim.Mismatch }
        // Both claimed and done keys count toward the limit. A claim that is never finished or
        // abandoned holds its slot indefinitely, because prune only scans done.
        if (done.size + running.size >= maxEntries) return Claim.Full
        running[k] = route
        return Claim.New
    }

    /** Metadata-only replay determination; does not consult the global running set or reserve a key. */
    @Synchronized
    fun hasResult(
        agentId: String,
        key: String,
        route: String = "",
    ): Boolean {
        prune()
        return done[storageKey(agentId, key)]?.route == route
    }

    /**
     * Release the claim and store the response if it is 2xx. When the body would exceed the byte
     * budget, the entry keeps only its status and route, without body or headers.
     */
    @Synchronized
    fun finish(
        agentId: String,
        key: String,
        status: Int,
        contentType: String,
        body: ByteArray,
        headers: Map<String, String>,
        isMedia: Boolean,
    ) {
        val k = storageKey(agentId, key)
        // The route comes from the claim, so finish without a prior claim stores route "", which
        // later mismatches a non-empty route.
        val route = running.remove(k).orEmpty()
        // Only the claim is released here, so a retry after a 4xx/5xx executes again.
        if (status !in 200..299) return
        prune()
        // With the 48 MiB default and 47 MiB already held, a 2 MiB body is stored metadata-only
        // and later replays return Expired.
        val keepBody = bodyBytes + body.size <= maxBodyBytes
        if (keepBody) bodyBytes += body.size
        done[k] =
            Stored(
                status,
                contentType,
                if (keepBody) body else null,
                if (keepBody) headers else emptyMap(),
                clock(),
                isMedia,
                route,
            )
    }

    /** The call failed before an outcome was known; do not cache ambiguity. */
    @Synchronized fun abandon(
        agentId: String,
        key: String,
    ) {
        running.remove(storageKey(agentId, key))
    }

    @Synchronized fun prune() {
        val now = clock()
        val it = done.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val stored = entry.value
            // Only kept bodies were added to bodyBytes, so entries without a body subtract 0.
            if (now - stored.doneAt > keepMs) {
                it.remove()
                bodyBytes -= stored.body?.size ?: 0
            } else if (stored.isMedia && stored.body != null && now - stored.doneAt > mediaKeepMs) {
                bodyBytes -= stored.body.size
                entry.setValue(
                    Stored(
                        stored.status,
                        stored.contentType,
                        null,
                        emptyMap(),
                        stored.doneAt,
                        true,
                        stored.route,
                    ),
                )
            }
        }
    }

    companion object {
        /** Key format rule: 8-128 chars, [A-Za-z0-9_-]. */
        val KEY_RE = Regex("^[A-Za-z0-9_-]{8,128}$")
    }
}
