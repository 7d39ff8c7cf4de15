/*
 * Exposes the flashlight as a capability that needs the camera permission, torch hardware and
 * capture notifications, with a status endpoint and a set-light endpoint. Both handlers call
 * requireUsable first. The set handler reads "on" (default true) and auto_off_seconds (1 to 600,
 * default 60), then records the hardware call as a capture while it runs.
 */
package cc.sylatro.app.planned

import android.Manifest
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import io.ktor.server.routing.Route

// ═══════════════════════════════════════════════════════════════════════════
//  FLASHLIGHT AS A CAPABILITY
// ═══════════════════════════════════════════════════════════════════════════

class TorchModule(app: BridgeApp) : Capability(app) {
    override val id = "flashlight"
    override val titleRes = R.string.cap_torch
    override val descriptionRes = R.string.cap_torch_desc
    override val group = "controls"
    override val switchKey = "flashlight"
    override val permissions = listOf(Manifest.permission.CAMERA)
    override val endpoints: List<EndpointSpec> = listOf(PlannedEndpoints.TORCH_GET, PlannedEndpoints.TORCH)

    /**
     * Checks run in order: a missing permission wins, then no torch camera gives no_hardware, then
     * notifications off; null means usable.
     */
    override fun blockedReason(): String? = missingPermission() ?: when {
        app.hardware.torchCamera == null -> "no_hardware"
        !app.captureNotificationsOn() -> "notifications_off"
        else -> null
    }

    override fun Route.install(api: ApiServer) {
        api.endpoint(this, PlannedEndpoints.TORCH_GET) {
            requireUsable()
            Reply.Json(api.app.hardware.lightStatus())
        }

        api.endpoint(this, PlannedEndpoints.TORCH) { req ->
            requireUsable()
            val on = Rules.bool(req.body, "on", true)
            val seconds = Rules.integer(req.body.opt("auto_off_seconds"),
                "auto_off_seconds", 1, 600, 60)
            // the light call is recorded as a capture while it runs
            val token = api.service.captureStarted(
                "${req.agentName} ${if (on) "turned on" else "turned off"} the flashlight")
            // The finally block ends the capture even when the light call throws, so no capture
            // stays open.
            try {
                Reply.Json(api.app.hardware.light(on, seconds))
            } finally {
                api.service.captureEnded(token)
            }
        }
    }
}
