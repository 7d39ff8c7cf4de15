/*
 * Serves one forecast endpoint: it checks the hours and the optional coordinates, finds a position
 * from the request or from the location module, fetches a forecast through a lazily built
 * MetClient on the IO dispatcher, and shapes it with MetWeather.reply. Each failure along that
 * path becomes an ErrorCatalog error: invalid_parameter, agent_not_allowed, capture_timeout or
 * upstream_failed. The finished reply gets rounded coordinates, fetch and expiry times, cache
 * flags and attribution, and a smaller rounded summary is stored on req.data.
 */
package cc.sylatro.app.weather

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.LocationModule
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.capability.isoAt
import io.ktor.server.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The weather module. Serves a MET Norway forecast for the lat/lon sent
 * with the request or, when both are left off, for the phone's own
 * location: the last fix if it's fresh, otherwise a fresh fix, and a
 * capture_timeout if none arrives. The agent needs location access for
 * the phone's own spot. Coordinates in the reply are rounded to two
 * decimals.
 */
class WeatherModule(app: BridgeApp) : Capability(app) {
    override val id = "weather"
    override val titleRes = R.string.cap_weather
    override val descriptionRes = R.string.cap_weather_desc
    override val group = "where"
    override val switchKey = "weather"
    override val endpoints = listOf(WeatherEndpoints.WEATHER)

    /**
     * Built on the first request that needs a forecast and then reused by every later one; the
     * client identifies itself with the app version.
     */
    private val met by lazy {
        MetClient("Sylatro/${appVersion(app)} (Android; https://app.example)")
    }

    /**
     * Static description of the module; it carries the same rounding precision that replies use.
     */
    override fun details() = JSONObject()
        .put("source", "MET Norway (api.met.no)")
        .put("attribution", "Weather data from MET Norway, CC BY 4.0")
        .put("rounded_to_decimals", MetWeather.DECIMALS)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(WeatherEndpoints.WEATHER) { req ->
                requireUsable()
                // A missing hours query falls back to DEFAULT_HOURS. A present value must parse as
                // an integer inside 0..MAX_HOURS, so "abc" and "-1" are both rejected rather than
                // clamped.
                val hours = req.query("hours")?.let {
                    it.toIntOrNull()?.takeIf { h -> h in 0..MetWeather.MAX_HOURS }
                        ?: throw ErrorCatalog.error("invalid_parameter", "hours must be 0 to 48.")
                } ?: MetWeather.DEFAULT_HOURS

                val paramLat = req.query("lat")
                val paramLon = req.query("lon")
                // True only when exactly one coordinate is present. For example, lat=60 with no
                // lon is rejected instead of silently using the phone's location.
                if ((paramLat == null) != (paramLon == null)) {
                    throw ErrorCatalog.error(
                        "invalid_parameter",
                        "Send both lat and lon, or neither for the phone's own location.",
                    )
                }

                val lat: Double
                val lon: Double
                val from: String
                if (paramLat != null && paramLon != null) {
                    // The range is inclusive. "NaN" parses to NaN, which fails the range check, so
                    // it is rejected along with "91".
                    lat = paramLat.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
                        ?: throw ErrorCatalog.error("invalid_parameter", "lat must be -90 to 90.")
                    lon = paramLon.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
                        ?: throw ErrorCatalog.error("invalid_parameter", "lon must be -180 to 180.")
                    from = "request"
                } else {
                    val agent = req.agent!!
                    // The agent's location permission is checked only on this branch, so an agent
                    // without it can still ask for weather by sending coordinates.
                    if (!agent.allows("location")) {
                        throw ErrorCatalog.error(
                            "agent_not_allowed",
                            "Weather at the phone needs location access, which this agent doesn't have. " +
                                "Send lat and lon, or ask the owner to allow location for this agent.",
                        )
                    }
                    val location = api.app.registry.byId("location") as LocationModule
                    // Runs the location module's own usability checks before its reader is
                    // touched.
                    location.ensureUsable()
                    // A last fix younger than 30 minutes is used as is.
                    val fix = location.reader.lastKnown()
                        ?.takeIf { System.currentTimeMillis() - it.time < 1_800_000L }
                        ?: run {
                            // A capture session labelled with the agent's name wraps the live fix;
                            // the finally block ends it even if fresh() throws.
                            val session = api.service.captureStarted(
                                api.app.getString(R.string.notif_weather, req.agentName),
                            )
                            try {
                                // A coarse fix is tried with a ten-second limit. If none arrives,
                                // the last known fix is accepted whatever its age, and
                                // capture_timeout is thrown only when there is no fix at all.
                                location.reader.fresh(highAccuracy = false, timeoutMs = 10_000)
                                    ?: location.reader.lastKnown()
                            } finally {
                                api.service.captureEnded(session)
                            }
                        }
                        ?: throw ErrorCatalog.error(
                            "capture_timeout",
                            "No location fix yet. Try again later, or send lat and lon.",
                        )
                    lat = fix.latitude
                    lon = fix.longitude
                    from = "phone"
                }

                val forecast = try {
                    // The forecast call runs on the IO dispatcher, and only WeatherUnavailable is
                    // translated here.
                    withContext(Dispatchers.IO) { met.forecast(lat, lon) }
                } catch (e: WeatherUnavailable) {
                    // The upstream status and reason go into the error details and may be null
                    // when unknown.
                    throw ErrorCatalog.error(
                        "upstream_failed",
                        e.message ?: "MET Norway is unavailable.",
                        mapOf(
                            "service" to "MET Norway",
                            "upstream_status" to e.status,
                            "reason" to e.reason,
                        ),
                    )
                }

                val out = try {
                    // Any exception while shaping the forecast body is reported as
                    // upstream_failed, with the exception's message added to the text.
                    MetWeather.reply(forecast.body, System.currentTimeMillis(), hours, ::isoAt)
                } catch (e: Exception) {
                    throw ErrorCatalog.error(
                        "upstream_failed",
                        "MET Norway's forecast couldn't be read: ${e.message}",
                        mapOf("service" to "MET Norway"),
                    )
                }

                // Rounded once and reused for both the reply and req.data, so neither one carries
                // the exact position.
                val roundedLat = MetWeather.round(lat)
                val roundedLon = MetWeather.round(lon)
                out.put(
                    "location",
                    JSONObject()
                        .put("latitude", roundedLat)
                        .put("longitude", roundedLon)
                        .put("from", from)
                        .put("rounded_to_decimals", MetWeather.DECIMALS),
                )
                    .put("fetched_at", isoAt(forecast.fetchedAt))
                    .put("expires_at", isoAt(forecast.expiresAt))
                    .put("cached", forecast.cached)
                    .put("stale", forecast.stale)
                    .put("source", "MET Norway (api.met.no)")
                    .put("attribution", "Weather data from MET Norway, CC BY 4.0")
                // A stale forecast is still served, with a note explaining that it is the last one
                // fetched.
                if (forecast.stale) {
                    out.put(
                        "note",
                        "MET Norway didn't answer just now; this is the last forecast Sylatro fetched.",
                    )
                }
                // Holds only the rounded coordinates, their source and the cache flag, not the
                // forecast itself.
                req.data =
                    JSONObject()
                        .put("lat", roundedLat)
                        .put("lon", roundedLon)
                        .put("from", from)
                        .put("cached", forecast.cached)
                Reply.Json(out)
            }
        }
    }
}
