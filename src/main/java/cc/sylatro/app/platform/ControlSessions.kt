package cc.sylatro.app.platform

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import cc.sylatro.app.AgentBranding
import cc.sylatro.app.api.ApiError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * App control sessions over [DeviceControlService]: the owner approves a session for a few apps
 * (within 5 minutes), the agent observes the screen and acts on its elements, and the session ends
 * when its time runs out, a heartbeat is 60 seconds late, the phone locks, the grant or the
 * notifications go, an app outside the session comes to the front, the owner touches the screen or
 * presses Stop control.
 */
internal class ControlSessions(private val runtime: AgentPlatform) {
    /** One screen.observe result, usable for one ui.action within 120 seconds. */
    private class Observation(val agent: String, val session: String, val at: Long, val digest: String) {
        @Volatile var used = false
    }

    private val observations = ConcurrentHashMap<String, Observation>()
    private val store get() = runtime.store

    /** `session.request`: saved as awaiting_owner; the operation completes without approval. */
    fun request(agent: String, args: JSONObject): JSONObject {
        args.only("apps", "purpose", "duration_seconds")
        val apps = args.strings("apps", 10)
        if (apps.isEmpty()) throw ApiError(422, "invalid_parameter", "Name 1-10 apps")
        val saved = store.save(agent, "session", JSONObject()
            .put("command", "session.request").put("apps", JSONArray(apps))
            .put("purpose", args.text("purpose", 256))
            .put("duration_seconds", args.whole("duration_seconds", 300, 30, 1_800))
            .put("status", "awaiting_owner")
            .put("review_until", System.currentTimeMillis() + AgentPlatform.APPROVAL_MS)
            .put("identity", AgentBranding.json(runtime.getAgent(agent))))
        store.emit(agent, "session.requested", saved.getString("id"))
        PlatformNotifications.show(runtime.app, saved)
        runtime.changed()
        return saved
    }

    /** The owner approves a session: it becomes the one active session and opens its first app. */
    fun approve(id: String): JSONObject {
        val session = store.find(id, kind = "session") ?: throw ApiError(404, "resource_not_found", "No such session")
        if (session.optString("status") != "awaiting_owner") throw ApiError(409, "session_inactive", "This request is no longer waiting")
        if (session.optLong("review_until") <= System.currentTimeMillis()) throw ApiError(409, "approval_expired", "This request expired")
        val agent = session.getString("agent_id")
        runtime.authorize(agent, "screen.control")
        val service = DeviceControlService.instance
            ?: throw ApiError(409, "accessibility_required", "Turn on Sylatro's accessibility service")
        if (store.list(kind = "session").any { it.optString("status") == "active" }) {
            throw ApiError(409, "session_busy", "Another agent controls the phone; stop it first")
        }
        val now = System.currentTimeMillis()
        val saved = store.save(agent, "session", session.put("status", "active")
            .put("started_at", now).put("ends_at", now + session.optInt("duration_seconds", 300) * 1000L)
            .put("last_heartbeat", now).put("fence", UUID.randomUUID().toString()))
        store.emit(agent, "session.active", id)
        runtime.changed()
        val first = session.getJSONArray("apps").getString(0)
        service.packageManager.getLaunchIntentForPackage(first)?.let {
            service.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return saved
    }

    /** Ends a session with [status]; the agent gets `session.<status>`. */
    fun end(session: JSONObject, status: String) {
        val agent = session.getString("agent_id")
        store.save(agent, "session", session.put("status", status).put("ended_at", System.currentTimeMillis()))
        store.emit(agent, "session.$status", session.getString("id"))
        observations.values.removeIf { it.session == session.getString("id") }
        runtime.changed()
    }

    /** The active session of the agent named by [id], or session_inactive. */
    private fun active(agent: String, id: String): JSONObject =
        store.require(id, agent, "session").takeIf { it.optString("status") == "active" }
            ?: throw ApiError(409, "session_inactive", "This session ended; request a new one")

    fun heartbeat(agent: String, args: JSONObject): JSONObject {
        args.only("id")
        val session = active(agent, args.text("id", 128))
        return store.save(agent, "session", session.put("last_heartbeat", System.currentTimeMillis()))
    }

    fun stop(agent: String, args: JSONObject): JSONObject {
        args.only("id")
        val session = store.require(args.text("id", 128), agent, "session")
        if (session.optString("status") in setOf("active", "awaiting_owner")) end(session, "stopped")
        return store.require(session.getString("id"), agent, "session")
    }

    /** Timer checks, once a second from the platform's tick. */
    fun tick() {
        val now = System.currentTimeMillis()
        val locked = runtime.app.getSystemService(KeyguardManager::class.java).isDeviceLocked
        store.list(kind = "session").filter { it.optString("status") == "active" }.forEach {
            val agent = it.getString("agent_id")
            if (now > it.optLong("ends_at") || now - it.optLong("last_heartbeat") > 60_000 || locked ||
                !runtime.hasGrant(agent, "screen.control") || !Capabilities.enabled(runtime.app, "screen.control") ||
                !Capabilities.visible(runtime.app) || DeviceControlService.instance == null
            ) end(it, "expired")
        }
    }

    /** A window of [pkg] came to the front: an app outside the session pauses it. */
    fun foreground(pkg: String) {
        val keyboard = Settings.Secure.getString(runtime.app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty()
        if (pkg.isEmpty() || pkg == runtime.app.packageName || pkg == "com.android.systemui" || keyboard.startsWith("$pkg/")) return
        store.list(kind = "session").filter { it.optString("status") == "active" }.forEach {
            if (pkg !in it.strings("apps", 10)) end(it, "paused_app_changed")
        }
    }

    /** The owner touched the screen. */
    fun touched() {
        store.list(kind = "session").filter { it.optString("status") == "active" }.forEach { end(it, "paused_owner_interaction") }
    }

    /** The owner pressed Stop control. */
    fun stopByOwner(id: String) {
        store.find(id, kind = "session")?.takeIf { it.optString("status") == "active" }?.let { end(it, "stopped_by_owner") }
    }

    // ─── screen ──────────────────────────────────────────────────────────────

    private fun service(): DeviceControlService = DeviceControlService.instance
        ?: throw ApiError(409, "accessibility_required", "Turn on Sylatro's accessibility service")

    /** The front window of a session app, refusing protected and foreign windows. */
    private fun root(session: JSONObject): AccessibilityNodeInfo {
        val root = service().rootInActiveWindow ?: throw ApiError(409, "no_window", "No window on screen")
        val pkg = root.packageName?.toString().orEmpty()
        if (DeviceControlService.isProtected(runtime.app, pkg)) throw ApiError(403, "protected_window", "This screen is protected")
        if (pkg !in session.strings("apps", 10)) throw ApiError(403, "app_not_allowed", "This app is not in the session")
        return root
    }

    /**
     * The front window once a session app is back in front (the owner may still be leaving Device
     * tools after approving), waiting up to 3 seconds.
     */
    private suspend fun front(session: JSONObject): AccessibilityNodeInfo =
        withTimeoutOrNull(3_000) {
            var root: AccessibilityNodeInfo? = null
            while (root == null) {
                root = runCatching { root(session) }.getOrNull()
                if (root == null) delay(250)
            }
            root
        } ?: root(session)

    /** The elements in order (their index is the ref) and a digest that changes with the screen. */
    private fun snapshot(root: AccessibilityNodeInfo): Pair<List<AccessibilityNodeInfo>, JSONArray> {
        val nodes = ArrayList<AccessibilityNodeInfo>()
        val tree = JSONArray()
        DeviceControlService.walk(root, nodes, tree)
        return nodes to tree
    }

    private fun digest(pkg: String, tree: JSONArray) = PlatformStore.digest(JSONObject().put("package", pkg).put("tree", tree))

    /** screen.observe with a session: the element tree, an observation id and the fence. */
    fun observe(agent: String, sessionId: String, into: JSONObject): JSONObject {
        val session = active(agent, sessionId)
        val root = root(session)
        val (_, tree) = snapshot(root)
        val id = UUID.randomUUID().toString()
        observations.values.removeIf { System.currentTimeMillis() - it.at > OBSERVATION_MS }
        observations[id] = Observation(agent, sessionId, System.currentTimeMillis(), digest(root.packageName.toString(), tree))
        return into.put("observation_id", id).put("fence", session.getString("fence")).put("tree", tree)
    }

    /** `ui.action`, after the owner approved it. */
    suspend fun action(agent: String, args: JSONObject): JSONObject {
        args.only("session_id", "fence", "observation_id", "type", "ref", "text", "direction", "expect")
        val session = active(agent, args.text("session_id", 128))
        if (args.text("fence", 128) != session.getString("fence")) throw ApiError(409, "stale_fence", "Use the session's current fence")
        val type = args.text("type", 16)
        val expect = args.optJSONObject("expect")?.also { it.only("package", "text") }
        val dispatched = if (type == "back" || type == "home") {
            service().performGlobalAction(
                if (type == "back") AccessibilityService.GLOBAL_ACTION_BACK else AccessibilityService.GLOBAL_ACTION_HOME)
        } else {
            val observation = observations[args.text("observation_id", 128)]
                ?.takeIf { it.agent == agent && it.session == session.getString("id") }
                ?: throw ApiError(409, "stale_observation", "Observe the screen again")
            // One action per observation, within 120 seconds, on an unchanged screen.
            if (observation.used || System.currentTimeMillis() - observation.at > OBSERVATION_MS) {
                throw ApiError(409, "stale_observation", "Observe the screen again")
            }
            observation.used = true
            val root = front(session)
            val (nodes, tree) = snapshot(root)
            if (digest(root.packageName.toString(), tree) != observation.digest) {
                throw ApiError(409, "stale_observation", "The screen changed; observe it again")
            }
            val index = args.text("ref", 64).removePrefix("e").toIntOrNull()
            val node = index?.let { nodes.getOrNull(it) }?.takeIf { !it.isPassword }
                ?: throw ApiError(422, "invalid_parameter", "Unknown ref")
            perform(node, type, args)
        }
        if (!dispatched) return JSONObject().put("dispatched", false).put("effect_observed", false).put("outcome", "not_dispatched")
        val seen = expect != null && waitFor(session, expect, 3_000)
        return JSONObject().put("dispatched", true).put("effect_observed", seen)
            .put("outcome", if (seen) "verified" else "unverified")
    }

    /** `ui.sequence`, after the owner approved it: each step finds its target, acts and checks its expect. */
    suspend fun sequence(agent: String, args: JSONObject): JSONObject {
        args.only("session_id", "fence", "steps")
        val session = active(agent, args.text("session_id", 128))
        if (args.text("fence", 128) != session.getString("fence")) throw ApiError(409, "stale_fence", "Use the session's current fence")
        val steps = args.optJSONArray("steps") ?: throw ApiError(422, "invalid_parameter", "steps must be a list")
        if (steps.length() !in 1..8) throw ApiError(422, "invalid_parameter", "Use 1-8 steps")
        for (index in 0 until steps.length()) {
            fun fail(code: String, message: String): Nothing =
                throw ApiError(409, code, message, mapOf("completed_steps" to index))
            val step = steps.optJSONObject(index) ?: throw ApiError(422, "invalid_parameter", "Each step must be an object")
            step.only("type", "package", "label", "resource_id", "text", "direction", "expect")
            val type = step.text("type", 16)
            if (type !in setOf("tap", "long_press", "set_text", "scroll")) throw ApiError(422, "invalid_parameter", "Unknown step type")
            val expect = step.optJSONObject("expect")?.also { it.only("package", "text") }
                ?: throw ApiError(422, "invalid_parameter", "Each step needs expect")
            val current = active(agent, session.getString("id"))
            val root = front(current)
            if (root.packageName?.toString() != step.text("package", 256)) fail("unexpected_app", "Another app is in front")
            val label = step.text("label", 512, "")
            val resource = step.text("resource_id", 512, "")
            if (label.isEmpty() && resource.isEmpty()) throw ApiError(422, "invalid_parameter", "Give label or resource_id")
            val matches = snapshot(root).first.filter {
                !it.isPassword &&
                    (label.isEmpty() || label == it.contentDescription?.toString() || label == it.text?.toString()) &&
                    (resource.isEmpty() || resource == it.viewIdResourceName)
            }
            if (matches.size != 1) fail("ambiguous_target", "${matches.size} elements match step ${index + 1}")
            if (!perform(matches.single(), type, step)) fail("not_dispatched", "Step ${index + 1} was not dispatched")
            if (!waitFor(current, expect, 3_000)) fail("unverified_outcome", "Step ${index + 1} did not show its expect")
        }
        return JSONObject().put("completed_steps", steps.length()).put("outcome", "postconditions_matched")
    }

    /** `screen.wait`: whether the screen shows the expect within the timeout. */
    suspend fun wait(agent: String, args: JSONObject): JSONObject {
        args.only("session_id", "expect", "timeout_seconds")
        val session = active(agent, args.text("session_id", 128))
        val expect = args.optJSONObject("expect")?.also { it.only("package", "text") }
            ?: throw ApiError(422, "invalid_parameter", "expect is required")
        val seconds = args.whole("timeout_seconds", 10, 1, 30)
        return JSONObject().put("matched", waitFor(session, expect, seconds * 1000L))
    }

    /** Polls every 250 ms until the front app and text match [expect]. */
    private suspend fun waitFor(session: JSONObject, expect: JSONObject, millis: Long): Boolean =
        withTimeoutOrNull(millis) {
            var seen = false
            while (!seen) {
                seen = runCatching { root(session) }.getOrNull()?.let { shows(it, expect) } == true
                if (!seen) delay(250)
            }
            true
        } ?: false

    private fun shows(root: AccessibilityNodeInfo, expect: JSONObject): Boolean {
        val pkg = expect.optString("package")
        val text = expect.optString("text")
        if (pkg.isNotEmpty() && root.packageName?.toString() != pkg) return false
        if (text.isEmpty()) return true
        return snapshot(root).first.any {
            !it.isPassword && (it.text?.toString()?.contains(text) == true || it.contentDescription?.toString()?.contains(text) == true)
        }
    }

    /** Acts on one element; a tap or long press goes to its nearest clickable ancestor. */
    private fun perform(node: AccessibilityNodeInfo, type: String, args: JSONObject): Boolean = when (type) {
        "tap" -> clickable(node) { it.isClickable }?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
        "long_press" -> clickable(node) { it.isLongClickable }?.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK) == true
        "set_text" -> node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, args.text("text", 4096))
        })
        "scroll" -> clickable(node) { it.isScrollable }?.performAction(
            if (args.text("direction", 16, "forward") == "backward") AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) == true
        else -> throw ApiError(422, "invalid_parameter", "Unknown action type")
    }

    private fun clickable(node: AccessibilityNodeInfo, test: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        var current: AccessibilityNodeInfo? = node
        while (current != null && !test(current)) current = current.parent
        return current
    }

    companion object {
        const val OBSERVATION_MS = 120_000L
    }
}
