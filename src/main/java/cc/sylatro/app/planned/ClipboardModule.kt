/*
 * Exposes a clipboard capability through two endpoints: one lets an agent file a copy request that
 * the owner approves on the phone, and the other lets that agent poll the request's status. Both
 * delegate to the app's clipboard request store, and neither reply includes the submitted text.
 */
package cc.sylatro.app.planned

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import io.ktor.server.routing.Route
import org.json.JSONObject

class ClipboardModule(app: BridgeApp) : Capability(app) {
    override val id = "clipboard"
    override val titleRes = R.string.cap_clipboard
    override val descriptionRes = R.string.cap_clipboard_desc
    override val switchKey = "clipboard"
    override val group = "talk"
    override val endpoints = listOf(PlannedEndpoints.CLIPBOARD, PlannedEndpoints.CLIPBOARD_GET)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.CLIPBOARD) { req: Req ->
                requireUsable()
                val item = api.app.clipboardRequests.create(req.agent!!.id, req.body.optString("text"))
                OwnerToolsActivity.notify(api.app, "${req.agentName} asks to copy text", "Tap to review and approve on the phone")
                // Replies 202 with a copy of the item that has its text removed, plus a poll URL
                // built from the new id.
                Reply.Json(JSONObject(item.toString()).apply { remove("text") }.put("poll_url", "/v1/clipboard/${item.getString("id")}"), 202)
            }
            endpoint(PlannedEndpoints.CLIPBOARD_GET) { req: Req ->
                requireUsable()
                // Matches on both id and agent id, so another agent's request gives not_found.
                val item = api.app.clipboardRequests.all().firstOrNull { it.getString("id") == req.path("id") && it.getString("agent_id") == req.agent!!.id } ?: throw ErrorCatalog.error("not_found", "No clipboard request of yours.")
                Reply.Json(JSONObject(item.toString()).apply { remove("text") })
            }
        }
    }
}
