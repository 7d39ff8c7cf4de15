/*
 * Loops once a second until its scope ends, the store is disabled, or a check throws, which ends
 * the loop and leaves the error to the caller. Each pass prunes client.operations, resends agents
 * when their serialized form differs from the shared fingerprint, sends the push token at most
 * once, then checks pong age. The caller owns the fingerprint and lastPong cells; this loop reads
 * lastPong and writes fingerprint, so a fingerprint kept across runs suppresses an unchanged
 * resend.
 */
package cc.sylatro.app.relay

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

// The per-second heartbeat. Drops finished operations, pushes agents when they change, the push
// token once, pings the relay, and throws when no pong arrives within the timeout.
internal class ConnectedHeartbeat(
    private val client: RelayClient,
    private val fingerprint: Ref.ObjectRef<String>,
    private val ws: WebSocket,
    private val lastPong: Ref.LongRef,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            if (!client.store.enabled) {
                client.disable()
                return
            }
            // An entry is dropped when its operation is gone, has a terminal status, or has an
            // expires_at now or past; a missing expires_at reads as 0, so it always counts as
            // expired.
            client.operations.entries.removeIf { (_, value) ->
                val operation = client.app.platform.store.find(value.second, value.first)
                operation == null ||
                    operation.optString("status") in setOf("completed", "failed", "cancelled", "expired", "unknown_outcome") ||
                    operation.optLong("expires_at") <= System.currentTimeMillis()
            }
            val current = client.store.agents()
            val fingerprintNow = JSONArray(current).toString()
            if (fingerprint.element != fingerprintNow) {
                val liveAgents = current.associateBy { it.getString("id") }
                client.operations.values
                    .filter { it.first !in liveAgents }
                    .forEach { client.app.platform.invalidate(it.first) }
                // Keys match by the prefix id:generation:, so with agent a at generation 2, a:2:x
                // stays while a:1:x is cancelled.
                client.active.keys
                    .filter { id -> liveAgents.values.none { agent -> id.startsWith("${agent.getString("id")}:${agent.getString("generation")}:") } }
                    .forEach { id -> client.active[id]?.cancel() }
                val message = JSONObject()
                    .put("type", "agents")
                    .put("agents", JSONArray(current.map { agent ->
                        val copy = JSONObject(agent.toString())
                        copy.remove("peer")
                        copy.remove("routes")
                        copy.remove("tools")
                        copy
                    }))
                    .toString()
                val sent = ws.send(message)
                client.frame(
                    direction = "agents",
                    raw = message,
                    explanation = "Tell the relay which agents may reach this phone",
                    tags = listOf("agent_info"),
                    informative = sent
                )
                if (!sent) error("Socket queue full")
                // This is stored only after a successful send, and it covers the full agents, so a
                // change in a stripped field alone still triggers a resend.
                fingerprint.element = fingerprintNow
            }
            if (client.pushSent == null) {
                val token = RelayPush.token()
                if (token != null) {
                    val message = JSONObject().put("type", "push").put("token", token).toString()
                    val sent = ws.send(message)
                    client.frame(
                        direction = "push",
                        raw = message,
                        explanation = "Give the relay this phone's push token so it can wake the phone",
                        tags = listOf("push_token"),
                        informative = sent
                    )
                    if (!sent) error("Socket queue full")
                }
                // An empty string marks the attempt done, so a missing token is not requested
                // again.
                client.pushSent = token ?: ""
            }
            if (System.currentTimeMillis() - lastPong.element > 75_000L) error("Heartbeat expired")
            // After a wake-up a pong must arrive within 5 seconds: woken at 10,000 with the last
            // pong at 8,000, this throws once the clock passes 15,000.
            if (client.wokenAt > lastPong.element && System.currentTimeMillis() - client.wokenAt > 5_000L) {
                error("Heartbeat expired after wake-up")
            }
            if (System.currentTimeMillis() - lastPong.element > 25_000L) ws.send("""{"type":"ping"}""")
            delay(1_000L)
        }
    }
}
