package cc.sylatro.app.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.planned.ProjectionService
import cc.sylatro.app.ui.common.OwnerScreen
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Device tools: the owner's review screen for the agent control tools. Requests that wait for the
 * owner come first (operations, questions, workflows), then each agent with its key, notification
 * apps, grants and files, the alert recipients, the capability switches and the system access the
 * capabilities need. Opened with `review_id` from a notification.
 */
class ControlCenterActivity : AppCompatActivity() {
    private val app: BridgeApp get() = application as BridgeApp
    private lateinit var s: OwnerScreen
    private val refresh: () -> Unit = { runOnUiThread { if (foreground) render() } }

    /** Android's screen-capture consent; a granted one starts a fresh share session. */
    private val projectionConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val consent = result.data
        if (result.resultCode == RESULT_OK && consent != null) {
            ContextCompat.startForegroundService(this, Intent(this, ProjectionService::class.java).putExtra("consent", consent))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        s = OwnerScreen(this, "Device tools")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        render()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        app.platform.addListener(refresh)
        render()
    }

    override fun onPause() {
        foreground = false
        app.platform.removeListener(refresh)
        super.onPause()
    }

    /** Shows a thrown error's message as a toast instead of crashing, then redraws. */
    private fun act(block: () -> Unit): () -> Unit = {
        try {
            block()
        } catch (e: Throwable) {
            Toast.makeText(this, e.message ?: "Action failed", Toast.LENGTH_LONG).show()
        }
        render()
    }

    private fun agentName(record: JSONObject): String =
        app.policy.agents().firstOrNull { it.id == record.optString("agent_id") }?.name ?: "Removed agent"

    private fun time(at: Long): String = DateFormat.getTimeFormat(this).format(at)

    private fun render() {
        if (!::s.isInitialized) return
        val position = s.scroll.scrollY
        s.clear()
        val platform = app.platform
        val reviewId = intent.getStringExtra("review_id")
        // The request the notification named goes first.
        val operations = platform.store.list(kind = "operation", limit = 1_000)
            .filter { it.optString("status") == "awaiting_owner" }
            .sortedBy { if (it.optString("id") == reviewId) 0 else 1 }
        val questions = platform.store.list(kind = "interaction", limit = 1_000)
            .filter { it.optString("status") == "pending" }
            .sortedBy { if (it.optString("id") == reviewId) 0 else 1 }
        val workflows = platform.store.list(kind = "workflow", limit = 1_000)
            .filter { it.optString("status") == "awaiting_owner" }
            .sortedBy { if (it.optString("id") == reviewId) 0 else 1 }

        val sessions = platform.store.list(kind = "session", limit = 1_000)
            .filter { it.optString("status") == "awaiting_owner" && it.optLong("review_until") > System.currentTimeMillis() }
            .sortedBy { if (it.optString("id") == reviewId) 0 else 1 }
        val waiting = operations.size + questions.size + workflows.size + sessions.size
        if (waiting > 0) s.header("Needs you · $waiting")
        sessions.forEach { session ->
            val id = session.getString("id")
            s.card(OwnerScreen.Accent.NEEDS_YOU) {
                title("${agentName(session)} wants to use apps on this phone")
                text(session.optString("purpose"))
                val apps = session.optJSONArray("apps")
                text("Apps: ${(0 until (apps?.length() ?: 0)).joinToString(", ") { apps!!.getString(it) }} · " +
                    "${session.optInt("duration_seconds") / 60} min. Each action still asks you first.", bold = false)
                secondary("Deny", act { platform.sessions.end(session, "denied") })
                primary("Approve", act { platform.sessions.approve(id) })
            }
        }
        platform.store.list(kind = "session", limit = 1_000).filter { it.optString("status") == "active" }.forEach { session ->
            s.card(OwnerScreen.Accent.NOTICE) {
                title("${agentName(session)} controls apps on this phone")
                text("Until ${time(session.optLong("ends_at"))}. Touching the screen pauses it.", bold = false)
                primary("Stop control", act { platform.sessions.stopByOwner(session.getString("id")) })
            }
        }
        operations.forEach { operation ->
            val id = operation.getString("id")
            val review = operation.optJSONObject("review_context")
            s.card(OwnerScreen.Accent.NEEDS_YOU) {
                title("${agentName(operation)} requests ${review?.optString("title") ?: operation.optString("command")}")
                if (review != null) text(review.optString("description")) else quote(operation.optJSONObject("input")?.toString(2).orEmpty())
                text("Only this exact request. Expires at ${time(operation.optLong("expires_at"))}.")
                secondary("Deny", act { platform.deny(id) })
                primary("Approve", act {
                    platform.approve(id)
                    // App control acts on the app behind Device tools, so step out of its way.
                    if (operation.optString("command").startsWith("ui.")) moveTaskToBack(true)
                })
            }
        }
        questions.forEach { question ->
            val id = question.getString("id")
            s.card(OwnerScreen.Accent.NEEDS_YOU) {
                title("${agentName(question)}: ${question.optString("title")}")
                question.optString("text").takeIf { it.isNotEmpty() }?.let { text(it) }
                secondary("Dismiss", act { platform.answer(id, null) })
                val choices = question.optJSONArray("choices")
                if (choices == null || choices.length() == 0) primary("OK", act { platform.answer(id, "ok") })
                else for (i in 0 until choices.length()) {
                    val choice = choices.getString(i)
                    primary(choice, act { platform.answer(id, choice) })
                }
            }
        }
        workflows.forEach { workflow ->
            val id = workflow.getString("id")
            s.card(OwnerScreen.Accent.NEEDS_YOU) {
                title("${agentName(workflow)} proposes the workflow ${workflow.optJSONObject("definition")?.optString("name").orEmpty()}")
                text("Needs: ${(0 until (workflow.optJSONArray("required_scopes")?.length() ?: 0))
                    .joinToString(", ") { workflow.getJSONArray("required_scopes").getString(it) }}")
                quote(workflow.optJSONObject("definition")?.toString(2).orEmpty())
                secondary("Pause", act { platform.workflows.pause(workflow.getString("agent_id"), id) })
                primary("Activate", act { platform.workflows.activate(id) })
            }
        }

        val running = platform.store.list(kind = "workflow", limit = 1_000)
            .filter { it.optString("status") in setOf("active", "paused", "blocked") }
        if (running.isNotEmpty()) s.header("Workflows")
        running.forEach { workflow ->
            val id = workflow.getString("id")
            val agent = workflow.getString("agent_id")
            val definition = workflow.optJSONObject("definition")
            s.card(if (workflow.optString("status") == "active") OwnerScreen.Accent.NOTICE else OwnerScreen.Accent.NONE) {
                title("${definition?.optString("name").orEmpty()} · ${agentName(workflow)}")
                text(workflow.optString("status") + workflow.optString("blocked_reason").let { if (it.isEmpty()) "" else " ($it)" }, bold = false)
                if (workflow.optString("status") == "active") {
                    secondary("Pause", act { platform.workflows.pause(agent, id) })
                    if (definition?.optJSONObject("trigger")?.optString("type") == "button") {
                        primary(definition.optJSONObject("ui")?.optString("title")?.ifEmpty { null } ?: "Run", act {
                            platform.scope.launch { runCatching { platform.workflows.runOnce(agent, id) } }
                        })
                    }
                } else primary("Activate", act { platform.workflows.activate(id) })
            }
        }

        s.header("Agents")
        s.note("Each agent has its own key. A grant lets one agent use one capability for 16 hours; tap a capability to grant or withdraw it.")
        s.row("Add an agent", "Creates a key for a new agent") { ask("Agent name", "") { name -> addAgent(name) } }
        val agents = app.policy.agents()
        if (agents.isEmpty()) s.note("No agents yet.")
        agents.forEach { agent ->
            val grants = platform.store.grants(agent.id)
            s.header(agent.name)
            s.row("New key", "The old key stops working at once", act { showKey(agent.name, app.policy.rotate(agent.id).second) })
            s.row("Remove agent", "Ends its grants, deliveries and workflows", act { app.policy.remove(agent.id) })
            val packages = platform.store.setting("notification_apps:${agent.id}")
            s.row("Notification apps", packages.ifEmpty { "None" }) {
                ask("Package names, comma separated (up to 20)", packages) { value ->
                    val list = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                    require(list.size <= 20) { "Pick at most 20 apps" }
                    platform.store.setting("notification_apps:${agent.id}", list.joinToString(","), true)
                    platform.changed()
                }
            }
            Capabilities.all.forEach { capability ->
                val until = grants.optLong(capability.id)
                val granted = platform.hasGrant(agent.id, capability.id)
                val blockers = Capabilities.blockers(app, capability)
                val state = when {
                    granted -> "Granted until ${time(until)}"
                    else -> "Not granted"
                } + if (blockers.isEmpty()) "" else " · needs ${blockers.joinToString(", ")}"
                s.row(capability.label, state, act {
                    if (granted) platform.revoke(agent.id, capability.id) else platform.grant(agent.id, capability.id)
                })
            }
            platform.files.list(agent.id).getJSONArray("files").let { files ->
                for (i in 0 until files.length()) {
                    val file = files.getJSONObject(i)
                    s.card(OwnerScreen.Accent.NONE) {
                        title(file.optString("name"))
                        text("${file.optString("mime")} · ${file.optLong("size_bytes")} bytes", bold = false)
                        secondary("Remove", true, act { platform.files.remove(agent.id, file.getString("id")) })
                    }
                }
            }
        }

        s.header("Alert recipients")
        s.note("HTTPS addresses that help alerts and callbacks may reach. At most ten, revoked ones included.")
        platform.store.list("owner", "destination").forEach { destination ->
            s.card(OwnerScreen.Accent.NONE) {
                title(destination.optString("name"))
                text("${destination.optString("url")} · id ${destination.optString("id")}", bold = false)
                if (destination.optBoolean("enabled")) secondary("Revoke", true, act { platform.delivery.revoke(destination.getString("id")) })
                else text("Revoked", bold = false)
            }
        }
        s.row("Add a recipient", "A name and an https:// address") {
            ask("Recipient name", "") { name ->
                ask("https:// address", "https://") { url -> platform.delivery.destination(name, url, false); platform.changed() }
            }
        }

        s.header("Capabilities")
        s.note("Off switches a capability off for every agent.")
        Capabilities.all.forEach { capability ->
            val on = Capabilities.enabled(app, capability.id)
            s.row(capability.label, if (on) "On" else "Off", act { Capabilities.setEnabled(app, capability.id, !on) })
        }

        val notes = (platform.store.list(kind = "note", limit = 20) + platform.store.list(kind = "feedback", limit = 20))
            .sortedByDescending { it.optLong("created_at") }
        if (notes.isNotEmpty()) {
            s.header("Notes from agents")
            notes.forEach { note ->
                s.card(OwnerScreen.Accent.NONE) {
                    title(agentName(note))
                    quote(note.optString("text"))
                }
            }
        }

        s.header("System access")
        s.row("Accessibility service", if (DeviceControlService.instance != null) "On" else "Off · tap to allow") {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        if (ProjectionService.instance?.active == true) {
            s.row("Stop screen sharing", "Agents with Screen observation can see your screen") {
                startService(Intent(this, ProjectionService::class.java).setAction("stop"))
            }
        } else {
            s.row("Share the screen", "Lets agents with Screen observation see it until you stop") {
                projectionConsent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
            }
        }
        s.row("Notification access", if (NotificationBridge.instance != null) "On" else "Off · tap to allow") {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        s.scroll.post { s.scroll.scrollTo(0, position) }
    }

    /** A one-line text prompt; [done] runs with the entered text, errors show as a toast. */
    private fun ask(label: String, initial: String, done: (String) -> Unit) {
        val input = EditText(this).apply { setText(initial); setSingleLine() }
        AlertDialog.Builder(this).setTitle(label).setView(input)
            .setPositiveButton("OK") { _, _ -> act { done(input.text.toString().trim()) }() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun addAgent(name: String) {
        app.policy.checkName(name)?.let { error(it) }
        val (agent, key) = app.policy.addAgent(name)
        showKey(agent.name, key)
    }

    /** Shows a new key once, with a button to copy it. */
    private fun showKey(name: String, key: String) {
        AlertDialog.Builder(this).setTitle("Key for $name").setMessage(key)
            .setPositiveButton("Copy") { _, _ ->
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Sylatro key", key))
            }
            .setNegativeButton("Close", null).show()
    }

    companion object {
        /** True while Device tools is on screen; some actions need the owner present. */
        @Volatile var foreground = false
            private set
    }
}
