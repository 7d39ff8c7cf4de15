/*
 * Serves the location endpoint. Readiness comes from `reader.precision()`, the
 * capture-notification setting and the system location toggle. Each request is validated, then
 * `captureStarted`/`captureEnded` bracket the read. Inside, a fresh fix is tried, the last known
 * one is the fallback, and a compass reading is added if asked for. Coordinates rounded to three
 * decimals are stored on `req.data`.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import io.ktor.server.routing.Route
import org.json.JSONObject

/** Location capability: the current fix, optionally with a compass reading. */
class LocationModule(app: BridgeApp) : Capability(app) {

    internal val reader = LocationReader(app)

    override val id = "location"
    override val titleRes = R.string.cap_location
    override val descriptionRes = R.string.cap_location_desc
    override val group = "where"
    override val switchKey = "location"
    override val permissions = listOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
    override val endpoints = listOf(Endpoints.LOCATION)

    /**
     * Checks run in order and the first failure wins, so a missing permission is reported even
     * when location is also switched off.
     */
    override fun blockedReason(): String? = when {
        reader.precision() == null -> "permission:ACCESS_FINE_LOCATION"
        !app.captureNotificationsOn() -> "notifications_off"
        !reader.enabled() -> "location_off"                               // system location toggle
        else -> null
    }

    override fun details() = JSONObject()
        .put("precision", reader.precision() ?: "none")
        .put("location_setting_on", reader.enabled())

    fun ensureUsable() = requireUsable()

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.LOCATION) { req ->
                val fresh = req.query("fresh")?.let { it == "true" || it == "1" } ?: true
                val accuracy = req.query("accuracy") ?: "high"
                if (accuracy != "high" && accuracy != "balanced") {
                    throw ErrorCatalog.error("invalid_parameter", "accuracy must be high or balanced.")
                }
                val withCompass = req.query("compass")?.let { it != "false" && it != "0" } ?: true

                // Runs before `captureStarted`, so a blocked request never starts a capture
                // notification.
                requireUsable()
                val capture = api.service.captureStarted(api.app.getString(R.string.notif_location, req.agentName))
                try {
                    // `fresh` waits up to 15 seconds and may yield null, which falls through to
                    // `lastKnown`. If that is null too, the request fails with `capture_timeout`.
                    val loc = (if (fresh) reader.fresh(highAccuracy = accuracy == "high", 15_000L) else null)
                        ?: reader.lastKnown()
                        ?: throw ErrorCatalog.error(
                            "capture_timeout",
                            "No location fix yet. Try again outdoors, or with fresh=false.",
                        )

                    val out = LocationReader.json(loc, precision = reader.precision()!!, ::isoAt)
                    if (withCompass) Compass.read(api.app)?.let { out.put("compass", Compass.json(it)) }
                    // Only when a fresh fix was requested: a fix 45 seconds old passes the 30 000
                    // ms limit and gets the note.
                    if (fresh && System.currentTimeMillis() - loc.time > 30_000) {
                        out.put("note", "Fresh fix timed out; this is the last known one.")
                    }
                    // Coordinates rounded to three decimals.
                    req.data = JSONObject()
                        .put("lat", Math.round(loc.latitude * 1000) / 1000.0)
                        .put("lon", Math.round(loc.longitude * 1000) / 1000.0)
                    Reply.Json(out)
                } finally {
                    // In `finally`, so the capture ends even when no fix is found and the error is
                    // thrown.
                    api.service.captureEnded(capture)
                }
            }
        }
    }
}
