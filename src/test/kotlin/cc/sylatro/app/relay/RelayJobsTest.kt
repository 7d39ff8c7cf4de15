package cc.sylatro.app.relay

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cc.sylatro.app.AppStart
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.remoteview.LinkWebViewActivity
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The relay and remote view from the running program, against the relay and portal stand-ins (stubs/testnet). */
@RunWith(RobolectricTestRunner::class)
class RelayJobsTest {
    /** An HTTPS call to a stand-in as an agent or the portal page would make it: the status and JSON reply. */
    private fun remote(run: AppStart, method: String, url: String, body: JSONObject? = null, key: String? = null) = run.offMain {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        key?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        c.responseCode to JSONObject(((if (c.responseCode < 400) c.inputStream else c.errorStream)).use { it.readBytes().decodeToString() })
    }

    @Test
    fun turningTheRelayOnEnrollsAndAgentsJobsComeBackPlainAndSealed() {
        AppStart.start().use { run ->
            // Turning the relay on from its screen enrolls this phone, and the relay client connects.
            val screen = Robolectric.buildActivity(RelayActivity::class.java, Intent(run.app, RelayActivity::class.java)).setup().get()
            screen.findViewById<TextView>(R.id.toggle).performClick()
            val status = screen.findViewById<TextView>(R.id.status)
            run.waitFor(40_000) { status.text == screen.getString(R.string.relay_status_connected) }
            // Relay agents need explicit grants; the owner gives the agent some, then adds it on the relay screen.
            run.app.agents.update(run.agent.id) { it.copy(caps = emptySet()) }
            Robolectric.buildActivity(RelayActivity::class.java,
                Intent(run.app, RelayActivity::class.java).putExtra("relay_agent_id", run.agent.id)).setup()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val setup = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
            val key = Regex("Key: (rly_\\S+)").find(setup)!!.groupValues[1]
            // The agent's request reaches the phone's API through the relay, and its result comes back.
            val jobs = Regex("Relay: (\\S+)").find(setup)!!.groupValues[1] + "/jobs"
            var reply = 0 to JSONObject()
            run.waitFor { reply = remote(run, "POST", jobs, JSONObject().put("method", "GET").put("path", "/v1/health"), key); reply.first != 401 }
            assertEquals(200, reply.first)
            assertEquals(200, reply.second.getInt("status"))
            assertEquals("Tester", reply.second.getJSONObject("body").getString("agent"))

            // A sealed agent: its request is sealed for this phone, the relay passes it on unread, the reply is sealed.
            val store = RelayStore(run.app)
            val mine = Sealed.generate()
            val sealedKey = store.addAgent(run.agent.id, "sealed", Sealed.publicKey(mine), setOf("*"), setOf("*"))
            val phone = Sealed.publicKey(store.hpke())
            val grant = store.agents().single()
            val (deadline, seq) = System.currentTimeMillis().let { it + 20_000 to it }
            val aad = { direction: String -> Sealed.aad(store.device, run.agent.id, grant.getString("generation"), "request-0001", deadline, seq, direction) }
            val request = JSONObject().put("created_at", System.currentTimeMillis()).put("request", JSONObject().put("method", "GET").put("path", "/v1/health"))
            val envelope = Sealed.seal(mine, phone, request.toString().toByteArray(), aad("request"))
                .put("request_id", "request-0001").put("seq", seq).put("deadline", deadline)
            run.waitFor { reply = remote(run, "POST", jobs, envelope, sealedKey); reply.first != 401 }
            assertEquals(200, reply.first)
            val opened = JSONObject(String(Sealed.open(mine, phone, reply.second, aad("response"))))
            assertEquals(200, opened.getInt("status"))
            // The same sealed request again is a replay, refused by the phone.
            assertEquals("replay_rejected", remote(run, "POST", jobs, envelope, sealedKey).second.getJSONObject("body").getString("error"))
            // A job still running at its deadline is answered deadline_expired: no one answers this question in time.
            run.app.agents.update(run.agent.id) { it.copy(caps = null) }
            run.app.settings.setOn("interactions", true)
            val question = run.json("POST", "/v1/interactions", JSONObject().put("kind", "question").put("title", "Lunch?").put("controls",
                JSONArray().put(JSONObject().put("id", "yes").put("type", "button").put("label", "Yes"))).toString())
            val (soon, next) = System.currentTimeMillis().let { it + 3_000 to it }
            val late = { direction: String -> Sealed.aad(store.device, run.agent.id, grant.getString("generation"), "request-0002", soon, next, direction) }
            val waiting = JSONObject().put("created_at", System.currentTimeMillis()).put("request", JSONObject().put("method", "GET")
                .put("path", "/v1/interactions/${question.getLong("interaction_id")}").put("query", JSONObject().put("wait", "30")))
            val expired = remote(run, "POST", jobs, Sealed.seal(mine, phone, waiting.toString().toByteArray(), late("request"))
                .put("request_id", "request-0002").put("seq", next).put("deadline", soon), sealedKey)
            assertEquals(200, expired.first)
            val answer = JSONObject(String(Sealed.open(mine, phone, expired.second, late("response"))))
            assertEquals(answer.toString(), "deadline_expired", answer.getJSONObject("body").getString("error"))
            // With the listener service gone, a relay wake push starts it again and the relay reconnects.
            run.app.stopService(Intent(run.app, BridgeService::class.java))
            run.runServices()
            Robolectric.buildService(RelayPushService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("relay").addData("type", "relay_wake").build())
            run.waitFor { BridgeService.running?.relay?.status == "Connected" }
        }
    }

    @Test
    fun remoteViewLinksWithACodePostsEventsAndStatusAnswersAPhotoRequestAndUnlinks() {
        AppStart.start().use { run ->
            val portal = "https://relay.example/v1/portal"
            val email = "owner@example.com"
            // Opening the link screen turns remote view on and shows a one-time code from the portal relay.
            val screen = Robolectric.buildActivity(LinkWebViewActivity::class.java, Intent(run.app, LinkWebViewActivity::class.java)).setup().get()
            val code = screen.findViewById<TextView>(R.id.code)
            run.waitFor { code.text.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")) }
            // The owner enters it on the portal page; the phone's status loop learns it is linked.
            assertEquals(200, remote(run, "POST", "$portal/link", JSONObject().put("code", code.text.toString().replace("-", "")).put("email", email)).first)
            run.waitFor { run.app.remoteView.linked.value == email }
            // An agent's call and the phone's status reach the portal.
            run.call("GET", "/v1/devices")
            var phone = JSONObject()
            run.waitFor {
                phone = remote(run, "GET", "$portal/phones?email=$email").second.getJSONArray("phones").optJSONObject(0) ?: JSONObject()
                phone.has("status") && phone.getJSONArray("events").let { e -> (0 until e.length()).any { e.getJSONObject(it).optString("endpoint") == "/v1/devices" } }
            }
            assertEquals("Tester", phone.getJSONObject("status").getJSONArray("agents").getString(0))
            // With the pet-monitor backend on, the page asks for a photo; the phone answers (no frame yet).
            run.app.remoteView.setDogBackend(true)
            run.waitFor { remote(run, "POST", "$portal/capture", JSONObject().put("email", email)).first == 200 }
            run.waitFor {
                phone = remote(run, "GET", "$portal/phones?email=$email").second.getJSONArray("phones").getJSONObject(0)
                phone.getJSONArray("captures").length() > 0
            }
            assertEquals("no_photo", phone.getJSONArray("captures").getJSONObject(0).getString("capture_error"))
            // Turning remote view off unlinks the phone at the portal.
            screen.findViewById<TextView>(R.id.turnOff).performClick()
            run.waitFor { remote(run, "GET", "$portal/phones?email=$email").second.getJSONArray("phones").length() == 0 }
            assertTrue(run.app.remoteView.linked.value == null)
        }
    }
}
