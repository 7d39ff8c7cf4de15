/*
 * Builds the owner's scheduling screen from the schedule store and the schedule module's per-agent
 * JSON views, rebuilding every card on each render. The activity listens for store changes only
 * between onResume and onPause. render shows agents with pending proposals first, then one card
 * per agent with its actions, source, assets and controls. The decline, approve and pause/resume
 * buttons run through act, which reports failures and re-renders. The scroll position is read
 * before the content is cleared and restored after the rebuild.
 */
package cc.sylatro.app.schedule

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.core.Agent
import cc.sylatro.app.ui.common.OwnerScreen
import org.json.JSONObject

/**
 * The owner's scheduling screen: each agent's scheduled actions, pending
 * proposals to approve or decline, pause/resume and remove.
 */
class ScheduleActivity : AppCompatActivity() {
    private val app get() = application as BridgeApp

    private lateinit var screen: OwnerScreen
    /**
     * A single stored lambda, so removeListener in onPause gets the same object that addListener
     * got in onResume. render touches views, so it is posted to the UI thread.
     */
    private val onChange: () -> Unit = { runOnUiThread { render() } }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        title = getString(R.string.schedule_title)
        screen = OwnerScreen(this, getString(R.string.schedule_title))
    }

    override fun onResume() {
        super.onResume()
        app.schedules.addListener(onChange)
        render()
    }

    override fun onPause() {
        app.schedules.removeListener(onChange)
        super.onPause()
    }

    /**
     * Wraps a button action. An exception becomes a long toast showing its message, or "Failed"
     * when there is none. The screen is rebuilt whether or not the action succeeded.
     */
    private fun act(action: () -> Unit): () -> Unit = {
        runCatching(action).onFailure {
            Toast.makeText(this, it.message ?: "Failed", Toast.LENGTH_LONG).show()
        }
        render()
    }

    /**
     * Gives null for a missing or empty value and for the text "null", which optString can return
     * for an explicit JSON null.
     */
    private fun JSONObject.str(k: String) =
        optString(k).takeIf { it.isNotEmpty() && it != "null" }

    private fun render() {
        // Guards against a call before onCreate has assigned screen.
        if (!::screen.isInitialized) return
        // Read before clear, so the rebuilt content can be scrolled back to the same offset at the
        // end.
        val scrollY = screen.scroll.scrollY
        screen.clear()

        // The switched-off notice is informational only; the rest of the screen still renders.
        if (!app.settings.isOn("schedule")) {
            screen.card(OwnerScreen.Accent.NOTICE) {
                text(getString(R.string.schedule_switch_off), bold = false) }
        }
        screen.note(getString(R.string.schedule_intro))

        // If no ScheduleModule is registered, every row gets an empty view and shows no active
        // schedule and no proposal.
        val module = app.registry.byId("schedule") as? ScheduleModule

        data class Row(val handle: String, val agent: Agent, val view: JSONObject)
        // Rows follow the handles in the schedule store. Handles with no matching entry in
        // app.agents are skipped.
        val rows = app.schedules.all().keys
            .mapNotNull { handle -> app.agents[handle]?.let { Row(handle, it, module?.view(handle) ?: JSONObject()) } }

        if (rows.isEmpty()) {
            screen.note(getString(R.string.schedule_empty))
            return
        }

        // Pending proposals first.
        val pending = rows.filter { it.view.optJSONObject("pending") != null }
        if (pending.isNotEmpty()) {
            screen.header(getString(R.string.schedule_section_waiting, pending.size))
            pending.forEach { row ->
                val pendingProposal = row.view.getJSONObject("pending")
                val actions = summaries(pendingProposal)
                screen.card(OwnerScreen.Accent.NEEDS_YOU) {
                    // The count in the title is the number of summaries, so a proposal without an
                    // actions array shows 0.
                    title(getString(R.string.schedule_pending_title, row.agent.name, actions.size))
                    actions.forEach { text("• $it", bold = false) }
                    text(getString(R.string.schedule_pending_note))
                    secondary(getString(R.string.schedule_decline), action = act {
                        app.schedules.decline(row.handle)
                    })
                    primary(getString(R.string.schedule_approve), action = act {
                        app.schedules.approve(row.handle)
                        Toast.makeText(this@ScheduleActivity, getString(R.string.schedule_approved_toast), Toast.LENGTH_SHORT).show()
                    })
                }
            }
        }

        screen.header(getString(R.string.schedule_section_agents))
        rows.forEach { row ->
            val active = row.view.optJSONObject("active")
            // "Running" needs both an active schedule and a status other than "paused". With no
            // active object the card reads "none", even if the status is paused.
            val paused = row.view.optString("status") == "paused"
            val accent =
                if (active != null && !paused) OwnerScreen.Accent.NOTICE
                else OwnerScreen.Accent.NONE
            screen.card(accent) {
                title(row.agent.name)
                when {
                    active != null && !paused -> ok(getString(R.string.schedule_state_running))
                    active == null -> text(
                        getString(R.string.schedule_state_none))
                    else -> text(getString(R.string.schedule_state_paused))
                }
                active?.optJSONArray("actions")?.let { actions ->
                    for (i in 0 until actions.length()) {
                        val a = actions.getJSONObject(i)
                        text(a.optString("summary"), bold = false, marginTopDp = 10)
                        (listOf(
                            a.str("next_at")?.let {
                                // Trims an ISO-style timestamp to minutes and swaps the T for a
                                // space, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm.
                                getString(R.string.schedule_next, it.take(16).replace('T', ' '))
                            },
                            if (a.optInt("runs") > 0)
                                getString(R.string.schedule_runs, a.optInt("runs"),
                                    a.optString("last_status"))
                            else null
                        ).filterNotNull()).joinToString(" · ")
                            .takeIf { it.isNotEmpty() }
                            ?.let { text(it) }
                        a.str("last_error")?.let { warn(it) }
                    }
                }
                row.view.optJSONObject("source")?.let { src ->
                    text(getString(R.string.schedule_source, src.optString("url"),
                        src.optInt("poll_minutes")))
                    src.str("last_error")?.let { warn(it) }
                }
                row.view.optJSONArray("assets")?.takeIf { it.length() > 0 }?.let { assets ->
                    val bytes = (0 until assets.length()).sumOf { assets.getJSONObject(it).optLong("size") }
                    text(getString(R.string.schedule_assets, assets.length(), bytes / 1024))
                }
                // Asks for confirmation first. On confirm it removes the schedule, writes an audit
                // log entry and re-renders directly, because this path does not go through act.
                secondary(getString(R.string.schedule_remove), danger = true) {
                    AlertDialog.Builder(this@ScheduleActivity)
                        .setMessage(getString(R.string.schedule_remove_confirm, row.agent.name))
                        .setPositiveButton(R.string.schedule_remove) { _, _ ->
                            app.schedules.remove(row.handle)
                            app.log.system("audit", "schedule",
                                "Owner removed ${row.agent.name}'s scheduled actions")
                            render()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
                // Pause/resume is offered only when an active schedule exists. It sets the
                // opposite of the current paused state.
                active?.let {
                    primary(if (paused) getString(R.string.schedule_resume)
                              else getString(R.string.schedule_pause),
                        action = act { app.schedules.setPaused(row.handle, !paused, by = true) })
                }
            }
        }
        // Posted so the scroll is applied after the new content has been laid out.
        screen.scroll.post { screen.scroll.scrollTo(0, scrollY) }
    }

    private fun summaries(o: JSONObject): List<String> {
        val actions = o.optJSONArray("actions") ?: return emptyList()
        return (0 until actions.length()).map { actions.getJSONObject(it).optString("summary") }
    }
}
