/*
 * Exposes two HTTP endpoints that start and stop the device ringing through the app's hardware
 * layer; each handler first calls requireUsable, so an unusable capability never reaches the
 * hardware call.
 */
package cc.sylatro.app.planned

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import io.ktor.server.routing.Route

class RingModule(app: BridgeApp) : Capability(app) {
    override val id = "ring"
    override val titleRes = R.string.cap_ring
    override val descriptionRes = R.string.cap_ring_desc
    override val group = "controls"; override val switchKey = "ring"
    override val endpoints = listOf(PlannedEndpoints.RING, PlannedEndpoints.RING_STOP)
    override fun Route.install(api: ApiServer) {
        with(api) {
            // duration_seconds is optional and defaults to 15; otherwise it must be a whole number
            // from 1 to 60, so 90 or 2.5 throws invalid_parameter before ringing starts.
            endpoint(PlannedEndpoints.RING) { req -> requireUsable(); Reply.Json(api.app.hardware.ring(true, Rules.integer(req.body.opt("duration_seconds"), "duration_seconds", 1, 60, 15))) }
            // Stopping reads nothing from the request body.
            endpoint(PlannedEndpoints.RING_STOP) { requireUsable(); Reply.Json(api.app.hardware.ring(false, 1)) }
        }
    }
}
