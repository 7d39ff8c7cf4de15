package cc.sylatro.app.platform

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.ui.common.OwnerScreen
import org.json.JSONObject

/**
 * Device tools: the owner's review screen for the agent control tools. Requests that wait for the
 * owner come first (operations, questions, workflows), then each agent's grants, the capability
 * switches and the system access the capabilities need. Opened with `review_id` from a
 * notification.
 */
class ControlCenterActivity : AppCompatActivity() {
    private val app: BridgeApp get() = application as BridgeApp
    private lateinit var s: OwnerScreen
    private val refresh: () -> Unit = { runOnUiThread { if (foreground) render() } }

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

        if (operations.isNotEmpty() || questions.isNotEmpty() || workflows.isNotEmpty()) {
            s.header("Needs you · ${operations.size + questions.size + workflows.size}")
        }
        operations.forEach { operation ->
            val id = operation.getString("id")
            val review = operation.optJSONObject("review_context")
            s.card(OwnerScreen.Accent.NEEDS_YOU) {
                title("${agentName(operation)} requests ${review?.optString("title") ?: operation.optString("command")}")
                if (review != null) text(review.optString("description")) else quote(operation.optJSONObject("input")?.toString(2).orEmpty())
                text("Only this exact request. Expires at ${time(operation.optLong("expires_at"))}.")
                secondary("Deny", act { platform.deny(id) })
                primary("Approve", act { platform.approve(id) })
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

        s.header("Grants")
        s.note("A grant lets one agent use one capability for 16 hours. Tap to grant or withdraw.")
        val agents = app.policy.agents()
        if (agents.isEmpty()) s.note("No agents yet.")
        agents.forEach { agent ->
            val grants = platform.store.grants(agent.id)
            s.header(agent.name)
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
        s.row("Notification access", if (NotificationBridge.instance != null) "On" else "Off · tap to allow") {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        s.scroll.post { s.scroll.scrollTo(0, position) }
    }

    companion object {
        /** True while Device tools is on screen; some actions need the owner present. */
        @Volatile var foreground = false
            private set
    }
}
