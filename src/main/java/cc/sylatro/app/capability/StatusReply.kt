package cc.sylatro.app.capability

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import cc.sylatro.app.api.ApiChanges
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.power.Battery
import org.json.JSONObject

/**
 * The status document: the app, this session's agent identity and its recorded `model`, the listener uptime, battery, bind
 * address, port, base URL, the owner email state, and the current `api_revision` with a `whats_new` excerpt since the revision
 * the agent last knew, plus `links`. It does not embed the tool schemas; `agent_control` points to the routes that carry them.
 */
internal suspend fun statusReply(server: ApiServer, api: ApiServer, module: StatusModule, req: Req): Reply {
    // Sticky broadcast: a null receiver just returns the last battery state.
    val battery = server.app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    // Percentage from level and scale, e.g. level 45 of scale 50 gives 90. It is null when there
    // is no sticky intent or the level extra is missing.
    val battPct = battery?.let { i ->
        val l = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // A missing scale defaults to 100, so the level reads as a percent. Integer division
        // truncates, so 199 of 200 gives 99.
        val s = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        if (l >= 0) l * 100 / s else null
    }
    // Read once so uptime and bind address come from the same listener state.
    val listener = server.app.listener.value
    // Absent values go out as JSONObject.NULL so the keys stay present. Only the first bound
    // address is reported. With no agent record, whats_new counts from revision 0.
    val doc = JSONObject()
        .put("status", "ok")
        .put("app", "Fieldlink")
        .put("app_version", appVersion(server.app))
        .put("mcp", "/v1/mcp")
        .put("agent_control", JSONObject()
            .put("about", "Second MCP server and /v2 routes for the agent control tools (using apps on screen, workflows, OCR and more): https://fieldlink.example/learn/control.md")
            .put("capabilities", "/v2/capabilities")
            .put("tools", "/v2/tools")
            .put("mcp", "/mcp")
            .put("mode", "private"))
        .put("agent", req.agentName)
        .put("agent_id", req.agent?.id ?: JSONObject.NULL)
        .put("model", req.agent?.let { server.app.agents[it.id] }?.model ?: JSONObject.NULL)
        .put("listener_uptime_seconds", (System.currentTimeMillis() - listener.startedAt) / 1000)
        .put("battery_level", battPct ?: JSONObject.NULL)
        .put("battery_runtime", Battery.runtimeReport(server.app, battery))
        .put("charging", (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
        .put("bind_address", listener.boundTo.firstOrNull() ?: JSONObject.NULL)
        .put("port", api.port)
        .put("base_url", address(server.app).baseUrl)
        .put("owner_email", module.ownerEmailJson())
        .put("api_revision", ApiChanges.CURRENT)
        .put("whats_new", ApiChanges.whatsNew(req.agent?.let { server.app.agents[it.id] }?.knownApiRevision ?: 0))
        .put("links", ApiChanges.links())
    return Reply.Json(doc)
}
