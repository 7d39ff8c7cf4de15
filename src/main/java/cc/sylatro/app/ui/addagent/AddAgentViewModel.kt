package cc.sylatro.app.ui.addagent

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.Pairing
import cc.sylatro.app.R
import cc.sylatro.app.api.SetupPrompt
import cc.sylatro.app.capability.address
import cc.sylatro.app.core.Connection
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.LogQuery
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything the wizard steps share.
 */
class AddAgentViewModel(application: Application) : AndroidViewModel(application) {

    /** The state a wizard step reads. A copy, not a live handle. */
    data class Checks(
        val listener: Check = Check.PENDING,
        val tailscale: Check = Check.PENDING,
        val port: Check = Check.PENDING,
        val ip: String? = null,
        val portNumber: Int = 0,
    ) {
        /** All three green is what you want; a port that did not answer (WARN) is still
         *  enough to continue. */
        val canContinue: Boolean get() =
            listener == Check.OK && tailscale == Check.OK &&
                (port == Check.OK || port == Check.WARN)

        /**
         * Stricter than canContinue, because WARN does not count.
         */
        val allPassed: Boolean get() =
            listener == Check.OK && tailscale == Check.OK && port == Check.OK

        val running: Boolean get() = listOf(listener, tailscale, port).any { it == Check.PENDING }
    }

    enum class Check { PENDING, OK, FAIL, WARN }

    /** Progress of the wait for the agent's first call. */
    enum class WaitKind { WAITING, CONNECTED, NO_CALL }
    data class Wait(val kind: WaitKind = WaitKind.WAITING, val entry: LogEntry? = null)

    private val app get() = getApplication<BridgeApp>()

    val step = MutableStateFlow(1)

    /** Step 1 inputs. */
    var name: String = ""
    var connection: Connection = Connection.DIRECT

    /** Expanded sections of the wizard UI. */
    var promptExpanded = false
    var connectionAdvanced = false

    /** Why [name] failed, null while it is fine. */
    var nameError: String? = null

    /** Set once an agent exists. From then on the wizard resumes rather than repeats. */
    var agentId: String? = null; private set

    /** The key shown to the user, or null when there is none. */
    var key: String? = null; private set

    /** The setup prompt built for the agent. */
    var prompt: String? = null; private set

    var acknowledged: Boolean = false; private set

    /** Whether the user has already been warned about trust; reset on rotation. */
    var trustWarned = false

    /** Minutes left on the pending key when the wizard was resumed, null otherwise. */
    var resumedMinutes: Int? = null

    var pairWindow: Pairing.Window? = null
    var step0Done = false

    /** No pending key was found for the resumed agent. */
    val keyGone = MutableStateFlow(false)

    private val _checks = MutableStateFlow(Checks())
    /** Results of the setup checks. */
    val checks: StateFlow<Checks> = _checks

    private val _wait = MutableStateFlow(Wait())
    /** State of the wait for the agent's first call. */
    val wait: StateFlow<Wait> = _wait

    private var waitJob: Job? = null
    private var checkJob: Job? = null
    private var initialised = false

    /**
     * Resume against an agent that already has a key, rather than creating one. Without an
     * argument, the agent of the pending key is used. The wizard lands on step 4.
     */
    fun init(argAgentId: String?, fromRotate: Boolean) {
        // Runs once per ViewModel, so a recreated screen does not reset the step or the key.
        if (initialised) return
        initialised = true

        // A pending key whose agent no longer exists is ignored, and the wizard stays on step 1.
        val id = argAgentId ?: app.vault.get()?.agentId?.takeIf { app.agents.get(it) != null }
            ?: return
        val agent = app.agents.get(id) ?: return
        agentId = agent.id
        name = agent.name
        connection = agent.connection

        // The pending key is used only when it belongs to this agent.
        val pending = app.vault.get()?.takeIf { it.agentId == agent.id }
        if (pending != null) {
            key = pending.key
            buildPrompt()
            // Minutes left on the pending key, at least one.
              if (!fromRotate) resumedMinutes = ((pending.expiresAt - System.currentTimeMillis()) / 60_000).toInt().coerceAtLeast(1)
        } else {
            // No pending key for this agent.
            keyGone.value = true
        }
        // Step 4 is shown even without a key, with keyGone set.
        step.value = 4
        startWaiting()
    }

    val agentExists: Boolean get() = agentId?.let { app.agents.get(it) } != null

    // ----- step 1 ----------------------------------------------------------------------------

    /** Checks the trimmed name and sets [nameError] to the reason it fails. Returns true when
     *  the name may proceed. */
    fun validateName(): Boolean {
        val trimmed = name.trim()
        nameError = app.agents.checkName(trimmed)
        return nameError == null
    }

    fun runChecks() {
        // Cancelling the previous run keeps an older probe from overwriting the fresh results
        // below.
        checkJob?.cancel()
        // Take the port from the listener itself once it is up; until then, the saved
        // setting.
        val initialPort = app.listener.value.let { if (it.port > 0) it.port else app.settings.port }
        // Every check goes back to PENDING, so running is true again, and the port is shown before
        // the probe finishes.
        _checks.value = Checks(portNumber = initialPort)
        checkJob = viewModelScope.launch {
            // Give the listener up to five seconds to come up.
            var waited = 0L
            // At most 20 polls of 250 ms. After that the checks run on whatever state the listener
            // reports, listening or not.
            while (!app.listener.value.listening && waited < 5_000L) { delay(250); waited += 250 }

            val state = app.listener.value
            // Prefers an address without ':', so an IPv4 literal wins over IPv6. Falls back to the
            // first address, and is null when nothing is bound.
            val ip = state.boundTo.firstOrNull { !it.contains(':') } ?: state.boundTo.firstOrNull()
            val port = if (state.port > 0) state.port else app.settings.port

            // The listener reports whether it is running.
            val listener = if (state.running) Check.OK else Check.FAIL

            // The listener is bound to at least one address.
            val tailscale = if (state.boundTo.isNotEmpty()) Check.OK else Check.FAIL

            _checks.value = Checks(listener, tailscale, Check.PENDING, ip, port)

            // Probe the port only while we are listening on a known address.
            val portOk = when {
                // FAIL here blocks canContinue.
                ip == null || !state.running -> Check.FAIL
                else -> withContext(Dispatchers.IO) {
                    try {
                        // Connect and close straight away.
                        Socket().use { it.connect(InetSocketAddress(ip, port), 2_000) }
                        // Any failure, including the 2 s connect timeout, becomes WARN, which
                        // still lets canContinue pass. Only a missing address or a stopped
                        // listener gives FAIL.
                        Check.OK
                    } catch (_: Throwable) {
                        // Nothing answered on the bound address.
                        Check.WARN
                    }
                }
            }
            // Copies the current value so the listener and address results written above are kept.
            _checks.value = _checks.value.copy(port = portOk)
        }
    }

    // ----- step 2 ----------------------------------------------------------------------------

    /** Mint the agent and its key. Returns false, with [nameError] set, when the name is
     *  unusable. */
    fun createAgent(): Boolean {
        // Going back and forward again never mints a second agent.
        if (agentId != null) return true

        val (agent, generated) = try {
            app.agents.add(name.trim(), connection)
        } catch (e: IllegalArgumentException) {
            nameError = e.message; return false
        }
        // Persist before anything else: from here the wizard can come back.
        app.vault.put(agent.id, generated, rotating = false)
        // Logged only after the key is persisted.
        app.log.system("audit", "agent",
            app.getString(R.string.addagent_added_log, agent.name))
        agentId = agent.id
        name = agent.name
        key = generated
        buildPrompt()
        startWaiting()
        return true
    }

    /** Replace the agent's key and restart the wait. */
    fun rotate() {
        val id = agentId ?: return
        val (agent, fresh) = app.agents.rotate(id)
        app.vault.put(id, fresh, rotating = true)
        app.log.system("audit", "agent",
            app.getString(R.string.agents_rotated_log, agent.name))
        key = fresh
        // The new key has not been confirmed yet.
        acknowledged = false
        trustWarned = false
        buildPrompt()
        keyGone.value = false
        // Clears any earlier CONNECTED or NO_CALL before the new poll starts.
        _wait.value = Wait()
        startWaiting()
    }

    // ----- step 3 ----------------------------------------------------------------------------

    private fun buildPrompt() {
        val k = key ?: return
        // The helper script is only read for a userspace agent.
        val helper = if (connection == Connection.USERSPACE) {
            // A missing or unreadable asset gives a null helper instead of an error.
            runCatching {
                app.assets.open("sylatro-helper.py").bufferedReader().use { it.readText() }
            }.getOrNull()
        } else null
        val cb = agentId
        val agent = agentId?.let { app.agents.get(it) }
        prompt = SetupPrompt.build(
            agentName = name,
            key = k,
            connection = connection,
            addr = address(app),
            deviceModel = deviceModel(),
            caps = app.registry.caps(),
            helperSource = helper,
            callbackSecret = cb?.let { app.callbacks.get(it)?.let { app.callbacks.secret(cb) } },
            allows = { agent != null && agent.allows(it) },
        )
    }

    /** Rebuilds the prompt when there is a key. */
    fun refreshPrompt() { key?.let { buildPrompt() } }
    /** The QR payload with the agent name, key and address, or null without a key. */
    val qrPayload: String? get() = key?.let { SetupPrompt.qrPayload(name, it, address(app)) }

    // ----- step 4 ----------------------------------------------------------------------------

    /** The user confirmed the key; the pending copy is wiped. */
    fun acknowledge() {
        acknowledged = true
        app.vault.wipe()
    }

    /**
     * Watch the agent record for a first call. Without one for [NO_CALL_MS] after the key was
     * minted, the wait turns to NO_CALL.
     */
    private fun startWaiting() {
        // Only one poller may write _wait.
        waitJob?.cancel()
        val id = agentId ?: return
        waitJob = viewModelScope.launch {
            // Once the agent has been used, look for its request in the log for up to five
            // attempts before settling for the usage stamp alone.
            var seenGrace = 0
            while (isActive) {
                // If the agent is removed, polling stops and the last state stays.
                val current = app.agents.get(id) ?: return@launch
                if (current.lastUsedAt > 0) {
                    // The stamp on the agent row is the tripwire; the record is the content.
                    val entry = withContext(Dispatchers.IO) {
                        runCatching {
                            app.log.query(LogQuery(
                                channels = listOf("audit"), agentIds = listOf(id), kinds = listOf("request"),
                                sinceTs = current.keyCreatedAt, ascending = false, limit = 1,
                            )).firstOrNull()
                        }.getOrNull()
                    }
                    // Counts polls after lastUsedAt turns positive. With the one-second delay
                    // below, that is about five seconds of looking for the request record before
                    // CONNECTED is reported with a null entry.
                    if (entry != null || ++seenGrace >= 5) {
                        _wait.value = Wait(WaitKind.CONNECTED, entry)
                        return@launch
                    }
                } else if (System.currentTimeMillis() - current.keyCreatedAt > NO_CALL_MS) {
                    // NO_CALL is not final. Polling goes on and can still turn to CONNECTED.
                    if (_wait.value.kind != WaitKind.NO_CALL) _wait.value = Wait(WaitKind.NO_CALL)
                }
                delay(1_000)
            }
        }
    }

    /**
     * NO_CALL_MS is 600,000 ms, measured from keyCreatedAt. A wizard resumed late can show NO_CALL
     * on its first poll.
     */
    companion object {
        /** The No call tripwire. */
        const val NO_CALL_MS = 10 * 60_000L

        /** The model, prefixed with the capitalised manufacturer unless the model already
         *  starts with it. */
        fun deviceModel(): String {
            val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            val model = Build.MODEL
            // The comparison ignores case, but the prefix is capitalised: "acme" with model "X1"
            // gives "Acme X1", while model "ACME X1" is returned as it is.
            return if (model.startsWith(Build.MANUFACTURER, ignoreCase = true)) model
                   else "$m $model"
        }
    }
}
