package cc.sylatro.app.platform

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.sylatro.app.AppStart
import cc.sylatro.app.Owner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The /v2 agent control API from the running program, with the owner's grant and approval on the phone. */
@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    @Test
    fun readsAnswerAndAnApprovedActionCompletes() {
        AppStart.start().use { run ->
            val platform = run.app.platform
            val agent = run.app.policy.agents().first { it.name == "Tester" }.id
            // Without the grant a read is refused.
            val (refused, _) = run.call("POST", "/v2/call", JSONObject().put("tool", "phone.status").toString())
            assertEquals(403, refused)
            // The owner switches the capabilities on and grants them to the agent in Device tools.
            for (scope in listOf("diagnostics", "intents")) {
                Capabilities.setEnabled(run.app, scope, true)
                platform.grant(agent, scope)
            }
            val scopes = run.json("GET", "/v2/capabilities").toString()
            assertTrue(scopes, scopes.contains("diagnostics"))
            val tools = run.json("GET", "/v2/tools").getJSONArray("tools")
            assertTrue((0 until tools.length()).any { tools.getJSONObject(it).getString("name") == "sylatro_phone_status" })
            val status = run.json("POST", "/v2/call", JSONObject().put("tool", "phone.status").toString())
            // The same battery level and Wi-Fi that /v1/phone/status gives, and the storage's figures.
            val result = status.optJSONObject("result") ?: status
            assertEquals(status.toString(), testhost.HostPhone.BATTERY_LEVEL, result.getInt("battery_percent"))
            assertEquals("wifi", result.getString("network"))
            assertTrue(result.getLong("storage_total_bytes") > 0)

            // An action waits for the owner.
            val action = JSONObject().put("tool", "device.action")
                .put("arguments", JSONObject().put("type", "clipboard").put("text", "from the agent")).toString()
            val (code, text) = post(run, "/v2/call", action, "clip-key-0001")
            assertEquals(text, 200, code)
            val id = JSONObject(text).getString("id")
            assertEquals("awaiting_owner", run.json("GET", "/v2/operations/$id").getString("status"))

            // The owner opens Device tools from the notification and approves.
            val screen = Robolectric.buildActivity(ControlCenterActivity::class.java,
                Intent(run.app, ControlCenterActivity::class.java).putExtra("review_id", id)).setup().get()
            button(screen.window.decorView, "Approve").performClick()
            run.waitFor { platform.store.find(id, kind = "operation")?.optString("status") != "running" }
            val done = run.json("GET", "/v2/operations/$id")
            assertEquals(done.toString(), "completed", done.getString("status"))
            val clip = run.app.getSystemService(ClipboardManager::class.java).primaryClip
            assertEquals("from the agent", clip?.getItemAt(0)?.text?.toString())
        }
    }

    @Test
    fun keysReplayOrConflictAndADeniedActionNeverRuns() {
        AppStart.start().use { run ->
            val agent = run.app.policy.agents().first { it.name == "Tester" }.id
            Capabilities.setEnabled(run.app, "intents", true)
            run.app.platform.grant(agent, "intents")
            fun action(text: String) = JSONObject().put("tool", "device.action")
                .put("arguments", JSONObject().put("type", "clipboard").put("text", text)).toString()
            assertEquals(422, run.call("POST", "/v2/call", action("a")).first)
            val (_, first) = post(run, "/v2/call", action("a"), "deny-key-0001")
            val id = JSONObject(first).getString("id")
            assertEquals(id, JSONObject(post(run, "/v2/call", action("a"), "deny-key-0001").second).getString("id"))
            assertEquals(409, post(run, "/v2/call", action("b"), "deny-key-0001").first)

            val screen = Robolectric.buildActivity(ControlCenterActivity::class.java,
                Intent(run.app, ControlCenterActivity::class.java).putExtra("review_id", id)).setup().get()
            button(screen.window.decorView, "Deny").performClick()
            val denied = run.json("GET", "/v2/operations/$id")
            assertEquals(denied.toString(), "cancelled", denied.getString("status"))
            assertEquals("owner_denied", denied.getString("error"))
        }
    }

    @Test
    fun anotherAppsNotificationIsReadAndTheApprovedReplyReachesItsAction() {
        AppStart.start().use { run ->
            val agent = run.agent.id
            val owner = Owner(run)
            owner.run(listOf("grant", "notification_listener"))
            owner.run(listOf("notify", "com.example.chat", "Ana", "Lunch at one?"))
            // The owner grants both scopes and picks the chat app for the agent in Device tools.
            for (scope in listOf("notifications.read", "notifications.reply")) {
                Capabilities.setEnabled(run.app, scope, true)
                run.app.platform.grant(agent, scope)
            }
            run.app.platform.store.setting("notification_apps:$agent", "com.example.chat", true)
            val seen = run.json("POST", "/v2/call", JSONObject().put("tool", "notification.list").toString())
                .getJSONArray("notifications").getJSONObject(0)
            assertEquals("Lunch at one?", seen.getString("text"))
            val reply = JSONObject().put("tool", "notification.reply").put("arguments", JSONObject()
                .put("id", seen.getString("id")).put("fingerprint", seen.getString("fingerprint"))
                .put("action_index", 0).put("text", "On my way")).toString()
            val id = JSONObject(post(run, "/v2/call", reply, "reply-key-0001").second).getString("id")
            val screen = Robolectric.buildActivity(ControlCenterActivity::class.java,
                Intent(run.app, ControlCenterActivity::class.java).putExtra("review_id", id)).setup().get()
            button(screen.window.decorView, "Approve").performClick()
            run.waitFor { "replied: On my way" in owner.run(listOf("notifications")) }
        }
    }

    /** A POST with an Idempotency-Key, as an agent sends an action. */
    private fun post(run: AppStart, path: String, body: String, key: String): Pair<Int, String> =
        run.call("POST", path, body, headers = mapOf("Idempotency-Key" to key))

    private fun button(view: View, label: String): Button {
        if (view is Button && view.text.toString() == label) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) runCatching { return button(view.getChildAt(i), label) }
        error("no $label button")
    }
}
