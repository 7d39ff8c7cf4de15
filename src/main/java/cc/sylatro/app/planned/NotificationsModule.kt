/*
 * Exposes a notifications capability whose single endpoint returns NotificationMemory.read() as
 * JSON items, paired with a fixed retention description string. Its availability depends on
 * NotificationMemory.allowed, and the endpoint calls requireUsable before any notification data is
 * read.
 */
package cc.sylatro.app.planned

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability

import io.ktor.server.routing.Route

import org.json.JSONObject

class NotificationsModule(app: BridgeApp) : Capability(app) {
    override val id = "notifications"
    override val titleRes = R.string.cap_notifications
    override val descriptionRes = R.string.cap_notifications_desc
    override val group = "private context"
    override val switchKey = "notifications"
    override val endpoints = listOf(PlannedEndpoints.NOTIFICATIONS)

    /**
     * A null result means nothing blocks the capability; otherwise the returned code names the
     * missing notification access.
     */
    override fun blockedReason(): String? =
        if (NotificationMemory.allowed(app)) null else "notification_access_off"

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.NOTIFICATIONS) {
                requireUsable()
                Reply.Json(JSONObject()
                    .put("items", NotificationMemory.read())
                    .put("retention", "RAM only; since listener connected, at most 100 active notifications"))
            }
        }
    }
}
