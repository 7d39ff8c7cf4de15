package cc.sylatro.app.planned

import android.app.KeyguardManager

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability

import io.ktor.server.routing.Route

import org.json.JSONArray
import org.json.JSONObject

/**
 * Live screen sharing. An agent requests a grant, the owner approves it, and
 * while the grant is active the agent can capture screenshots or stop the share:
 *
 *   - screen_grant      — an agent requests screen-sharing consent → 202
 *   - screen_grants     — poll active grant + own pending requests
 *   - share_capture     — one JPEG screenshot from the active share
 *   - share_stop        — end the active share
 *
 * Listed under [group] = "photos" and gated by the "screen_share" switch.
 */
class ScreenShareModule(app: BridgeApp) : Capability(app) {
    override val id = "screen_share"
    override val titleRes = R.string.cap_screen_share
    override val descriptionRes = R.string.cap_screen_share_desc
    override val group = "photos"
    override val switchKey = "screen_share"
    override val endpoints = listOf(
        PlannedEndpoints.SCREEN_GRANT,
        PlannedEndpoints.SCREEN_GRANTS,
        PlannedEndpoints.SHARE_CAPTURE,
        PlannedEndpoints.SHARE_STOP,
    )

    // Screen sharing starts via the request→owner-approval consent flow, which
    // posts an approval notification — so notifications must be ON.
    override fun blockedReason(): String? =
        if (!app.captureNotificationsOn()) "notifications_off" else null

    override fun Route.install(api: ApiServer) {
        with(api) {
            // Request a screen-sharing grant → pending until the owner approves.
            endpoint(PlannedEndpoints.SCREEN_GRANT) { req ->
                requireUsable()
                val grant = app.screenGrants.create(req.agent!!.id,
                    Rules.integer(req.body.opt("duration_seconds"), "duration_seconds", 0, 16 * 3600, 0))
                // This approval notification is why blockedReason requires notifications to be on.
                OwnerToolsActivity.notify(app, "${req.agentName} requests screen access", "Tap to review and approve Android screen sharing", 706)
                // A new JSONObject is parsed from the grant's string form, so these added fields
                // stay out of the grant itself; poll_url points the agent at screen_grants, polled
                // once a second.
                Reply.Json(JSONObject(grant.toString()).put("pending", true).put("code", "consent_pending").put("poll_url", "/v1/screen/grants").put("retry_after_s", 1), 202)
            }

            // How the agent learns whether its request was approved.
            endpoint(PlannedEndpoints.SCREEN_GRANTS) { req ->
                requireUsable()
                val active = app.screenGrants.activeFor(req.agent!!.id)
                // Only this agent's own requests are listed; other agents' grants stay hidden.
                val mine = JSONArray(app.screenGrants.all().filter { it.optString("agent_id") == req.agent!!.id })
                // With no active grant, active is false and expires_at is JSON null.
                Reply.Json(JSONObject().put("requests", mine).put("active", active != null)
                    .put("expires_at", active?.expiresAt ?: JSONObject.NULL))
            }

            // Capture one screenshot from the caller's active share session.
            // Requires an unlocked phone and an approved grant
            // (POST /v1/screen/grant). Returns the screen as a JPEG.
            endpoint(PlannedEndpoints.SHARE_CAPTURE) { req ->
                requireUsable()
                val km = app.getSystemService(KeyguardManager::class.java)
                // The lock is checked before the grant, so a locked phone reports device_locked
                // even when no grant exists.
                if (km.isKeyguardLocked) throw ErrorCatalog.error("device_locked", "Unlock the phone first.")
                val s = app.screenGrants.activeFor(req.agent!!.id)
                    ?: throw ErrorCatalog.error("consent_expired",
                        "No active screen-sharing grant for you. Request one and wait for owner approval.")
                val jpeg = s.capture()
                Reply.Bytes(jpeg, "image/jpeg")
            }

            // Stop the caller's active share session early.
            endpoint(PlannedEndpoints.SHARE_STOP) { req ->
                requireUsable()
                val s = app.screenGrants.activeFor(req.agent!!.id)
                // Replies stopped=true even when no session is active, so repeating a stop does
                // not fail.
                s?.stopSelf()
                Reply.Json(JSONObject().put("stopped", true))
            }
        }
    }
}
