package cc.sylatro.app.core

import cc.sylatro.app.toHex
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/** Thread-safe registry of [Agent]s. Persists through [AgentStorage]. */
class AgentRegistry(
    private val storage: AgentStorage,
    private val clock: () -> Long = System::currentTimeMillis,
    private val rnd: SecureRandom = SecureRandom(),
) {
    /**
     * Both lists are replaced whole, never mutated, so lock-free readers always see a consistent
     * snapshot; writers hold the instance monitor.
     */
    @Volatile private var agents: List<Agent> = emptyList()
    @Volatile private var tombstones: List<Tombstone> = emptyList()
    private val listeners = mutableListOf<() -> Unit>()

    /** Called the first time an agent makes a request. */
    @Volatile var onFirstUse: ((Agent) -> Unit)? = null

    /**
     * Called with the agent id when its key is retired — rotated or removed. Exceptions thrown
     * by the callback are contained.
     */
    @Volatile var onKeyRetired: ((String) -> Unit)? = null

    init {
        load()
    }

    fun all(): List<Agent> = agents
    operator fun get(id: String): Agent? = agents.firstOrNull { it.id == id }
    fun byName(name: String): Agent? = agents.firstOrNull { it.name.equals(name, ignoreCase = true) }
    val count: Int get() = agents.size

    fun addListener(l: () -> Unit) {
        synchronized(listeners) { listeners.add(l) }
    }
    fun removeListener(l: () -> Unit) {
        synchronized(listeners) { listeners.remove(l) }
    }
    private fun changed() {
        // Callbacks run on a copy and outside the lock, so a listener may add or remove listeners
        // without a concurrent-modification error.
        synchronized(listeners) { listeners.toList() }.forEach { it() }
    }

    // ---- Validation ---------------------------------------------------------

    /** Returns a user-facing reason, or null. [exceptId] is the agent being renamed. */
    fun checkName(name: String, exceptId: String? = null): String? {
        if (!NAME_RE.matches(name)) return "Use letters, numbers, spaces, - or _ (1 to 24)."
        // The agent being renamed may keep its own name, including a change of case.
        if (agents.any { it.id != exceptId && it.name.equals(name, ignoreCase = true) }) {
            val clash = agents.first { it.name.equals(name, ignoreCase = true) }
            return "You already have an agent called ${clash.name}."
        }
        // Renames skip the cap. The message hard-codes MAX_AGENTS, so keep them in step.
        if (exceptId == null && agents.size >= MAX_AGENTS) return "Sylatro holds up to 16 agents. Remove one to add another."
        return null
    }

    // ---- CRUD ---------------------------------------------------------------

    @Synchronized
    fun add(name: String, connection: Connection): Pair<Agent, String> {
        val cleaned = name.trim()
        checkName(cleaned)?.let { throw IllegalArgumentException(it) }
        val key = Keys.generate(rnd)
        val salt = Keys.newSalt(rnd)
        val now = clock()
        val agent = Agent(
            id = newId(),
            name = cleaned,
            keyHash = Keys.hash(salt, key),
            keySalt = salt,
            keyPrefix = Keys.displayPrefix(key),
            createdAt = now,
            connection = connection,
        )
        agents = agents + agent
        persist()
        changed()
        // The plaintext key exists only in this return value; only its salted hash is stored.
        return agent to key
    }

    /** Rotate an agent's key in place; the old key stops working immediately. */
    @Synchronized
    fun rotate(id: String): Pair<Agent, String> {
        val agent = get(id) ?: throw IllegalArgumentException("No such agent")
        val key = Keys.generate(rnd)
        val salt = Keys.newSalt(rnd)
        val now = clock()
        // Resetting lastUsedAt to 0 makes the first request with the new key count as a first use
        // in recordUse.
        val rotated = agent.copy(
            keyHash = Keys.hash(salt, key),
            keySalt = salt,
            keyPrefix = Keys.displayPrefix(key),
            lastUsedAt = 0L,
            keyCreatedAt = now,
        )
        // Keep the old key in the tombstone window so a stale request reports why it was revoked.
        tombstones = tombstones + Tombstone(agent.id, agent.name, agent.keyHash, agent.keySalt, "key_rotated", now)
        agents = agents.map { if (it.id == id) rotated else it }
        persist()
        changed()
        // Let whoever holds sessions for the old key drop them.
        runCatching { onKeyRetired?.invoke(id) }
        return rotated to key
    }

    @Synchronized
    fun remove(id: String): Agent? {
        val agent = get(id) ?: return null
        tombstones = tombstones + Tombstone(agent.id, agent.name, agent.keyHash, agent.keySalt, "agent_removed", clock())
        agents = agents.filterNot { it.id == id }
        persist()
        changed()
        runCatching { onKeyRetired?.invoke(id) }
        return agent
    }

    /** Atomically transform one agent and persist. */
    fun update(id: String, f: (Agent) -> Agent): Agent? = synchronized(this) {
        val cur = get(id) ?: return null
        val next = f(cur)
        agents = agents.map { if (it.id == id) next else it }
        persist()
        changed()
        next
    }

    // ---- Auth ---------------------------------------------------------------

    /** Resolve a candidate key. Probes every agent every time, keeping the last match; if none
     * matches, recent tombstones are probed so a retired key reports why it was revoked. */
    fun authenticate(candidate: String?): AuthResult {
        if (!Keys.isWellFormed(candidate)) return AuthResult.Invalid
        // A well-formed key is never null.
        candidate!!
        var agent: Agent? = null
        // No early break, so every agent costs one hash check whichever one matches.
        for (entry in agents) {
            if (Keys.matches(entry.keySalt, entry.keyHash, candidate)) agent = entry
        }
        if (agent != null) return AuthResult.Ok(agent)
        // Tombstones older than the window may linger in memory until the next persist, so they
        // are filtered again here.
        val cutoff = clock() - TOMBSTONE_MS
        for (t in tombstones) {
            if (t.at >= cutoff && Keys.matches(t.keySalt, t.keyHash, candidate)) {
                return AuthResult.Revoked(t.reason, t.agentName)
            }
        }
        return AuthResult.Invalid
    }

    // ---- Telemetry ----------------------------------------------------------

    /**
     * Record a proven request against [id]. Persists immediately on the first use and otherwise
     * no more than once per [FLUSH_MS]; fires [onFirstUse] on the first use.
     */
    @Synchronized
    fun recordUse(id: String, sourceIp: String) {
        // An unknown id gives false here, so onFirstUse never fires for it.
        val isFirst = get(id)?.lastUsedAt == 0L
        val now = clock()
        agents = agents.map {
            if (it.id != id) it
            else it.copy(lastUsedAt = now, lastSourceIp = sourceIp, requestCount = it.requestCount + 1)
        }
        // lastFlush starts at 0, so the first use after startup persists. With a flush at 10_000,
        // a use at 14_000 is not written, but one at 15_001 is. Unwritten counts are lost unless
        // flush() runs.
        if (isFirst || now - lastFlush > FLUSH_MS) { persist(); lastFlush = now }
        changed()
        // The `return` exits recordUse if the agent vanished in a callback.
        if (isFirst) runCatching { onFirstUse?.invoke(get(id) ?: return) }
    }

    private var lastFlush: Long = 0L

    /**
     * Record the model identity an agent self-reported alongside a proven request. Returns the
     * updated agent on a change, null when the claim is invalid or already current. [harness]
     * left null keeps what's stored.
     */
    @Synchronized
    fun reportModel(id: String, model: String?, harness: String?): Agent? {
        val cleanModel = model?.trim()?.takeIf { validModel(it) } ?: return null
        val cleanHarness = harness?.trim()?.takeIf { validHarness(it) }
        val cur = get(id) ?: return null
        val nextHarness = cleanHarness ?: cur.harness
        // An unchanged claim only bumps modelReportedAt in memory, with no save or notification; it is
        // written by the next persist.
        if (cur.model == cleanModel && cur.harness == nextHarness) {
            val now = clock()
            agents = agents.map { if (it.id != id) it else it.copy(modelReportedAt = now) }
            return null
        }
        return update(id) { it.copy(model = cleanModel, harness = nextHarness, modelReportedAt = clock()) }
    }

    /** Write the in-memory state out now. */
    @Synchronized fun flush() = persist()

    // ---- Internals ----------------------------------------------------------

    private fun newId(): String {
        while (true) {
            // 6 random bytes give a 12-character hex id; collisions are checked only against live
            // agents.
            val b = ByteArray(6).also(rnd::nextBytes)
            val id = b.toHex()
            if (get(id) == null) return id
        }
    }

    private fun load() {
        val raw = storage.load() ?: return
        // If tombstones fail to parse, the agents already assigned are kept.
        runCatching {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("agents") ?: JSONArray()
            agents = (0 until arr.length()).map { Agent.fromJson(arr.getJSONObject(it)) }
            val ts = root.optJSONArray("tombstones") ?: JSONArray()
            tombstones = (0 until ts.length()).map { Tombstone.fromJson(ts.getJSONObject(it)) }
        }
        // A corrupt blob is ignored rather than crashing.
    }

    private fun persist() {
        val cutoff = clock() - TOMBSTONE_MS
        // Every persist prunes expired tombstones, so the stored list stays bounded by the window.
        tombstones = tombstones.filter { it.at >= cutoff }
        val root = JSONObject()
            .put("agents", JSONArray().apply { agents.forEach { put(it.toJson()) } })
            .put("tombstones", JSONArray().apply { tombstones.forEach { put(it.toJson()) } })
        storage.save(root.toString())
    }

    companion object {
        const val MAX_AGENTS = 16
        /** How long after removal or rotation a dead key is still probed to report *why*. */
        const val TOMBSTONE_MS = 7L * 24 * 60 * 60 * 1000
        /** Minimum interval between last-used persists. */
        const val FLUSH_MS = 5_000L

        /**
         * The first character must be a letter or digit, with 24 characters at most, as the
         * checkName message says.
         */
        val NAME_RE = Regex("^[A-Za-z0-9][A-Za-z0-9 _-]{0,23}\$")

        /** Suggested agent names. */
        val SUGGESTIONS = listOf("Muse", "Grok", "Claude", "Cursor", "ChatGPT", "Gemini", "Instinct")
    }
}
