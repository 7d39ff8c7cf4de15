package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import org.json.JSONObject

// Status: capabilities, notifications, callback host and listener readiness.
internal class StatusCapabilitiesHandler(private val server: ApiServer) : suspend (Req) -> Reply {
    override suspend fun invoke(req: Req): Reply {
        val obj = JSONObject()
        // Switched capabilities are listed first; a later put under the same id replaces the
        // earlier entry.
        for (c in server.app.registry.modules.filter { it.switchKey != null }) {
            val s = c.status()
            // blocked_reason becomes "agent_not_allowed" only when a calling agent disallows this
            // id; otherwise it is the module's own reason or JSON null. agent_allowed is false
            // without an agent.
            obj.put(c.id, JSONObject()
                .put("title", s.title).put("enabled", s.enabled).put("ready", s.ready)
                .put("blocked_reason", if (req.agent == null || req.agent.allows(c.id)) s.blockedReason ?: JSONObject.NULL else "agent_not_allowed")
                .put("agent_allowed", req.agent?.allows(c.id) == true)
                .put("details", s.details))
        }
        // A capability without a switch is always enabled; it is listed
        // only when it carries details.
        for (c in server.app.registry.modules.filter { it.switchKey == null }) {
            val s = c.status()
            // A capability is skipped when its details object has no keys.
            if (s.details.length() == 0) continue
            obj.put(c.id, JSONObject()
                .put("title", s.title).put("enabled", true).put("ready", s.ready)
                .put("switch", false)
                .put("blocked_reason", if (req.agent == null || req.agent.allows(c.id)) s.blockedReason ?: JSONObject.NULL else "agent_not_allowed")
                .put("agent_allowed", req.agent?.allows(c.id) == true)
                .put("details", s.details))
        }
        // Without an agent no callback is looked up, so "set" is false and "host" is null.
        val cb = req.agent?.let { server.app.callbacks.get(it.id) }
        return Reply.Json(JSONObject().put("capabilities", obj)
            .put("notifications", server.app.captureNotificationsOn())
            // Whether a callback is configured for the calling agent, and its host.
            .put("callback", JSONObject().put("set", cb != null).put("host", cb?.host ?: JSONObject.NULL))
            // Current camera and microphone readiness of the in-process listener.
            .put("listener", JSONObject()
                .put("camera_ready", server.app.listener.value.cameraReady)
                .put("mic_ready", server.app.listener.value.micReady)))
    }
}
