/*
 * Describes the GET /weather endpoint as one EndpointSpec value. The value lists the endpoint's
 * capability, its three optional query parameters, its reply fields and the error codes it can
 * return. It holds only text and lists and runs no checks of its own, so the wording must be kept
 * in step with the code that serves the endpoint.
 */
package cc.sylatro.app.weather

import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Param

/**
 * The example passes only hours. According to the lat parameter's text, a call without lat and lon
 * uses the phone's location, which is the case where location access is needed. hours=3 asks for
 * up to three forecast points after now.
 */
object WeatherEndpoints {

    /**
     * The hours text "0-48 (default 6)" repeats MetWeather.MAX_HOURS and DEFAULT_HOURS. The now,
     * next_hours, next_12_hours, next_24_hours and forecast_updated_at fields in returns
     * mirror MetWeather.reply, so this text must change when either of those changes.
     */
    val WEATHER = EndpointSpec(
        method = "GET",
        path = "/weather",
        capability = "weather",
        summary =
            "Weather where the phone is (or at a lat/lon you give): conditions now, " +
                "the next hours and the next 24 hours, from MET Norway. Schedule it " +
                "like any call: {\"do\":{\"call\":\"GET /v1/weather\"}}",
        query = listOf(
            Param("lat", "number", "Latitude. With lon: weather there, and no location access is needed"),
            Param("lon", "number", "Longitude, with lat"),
            Param("hours", "integer", "Hourly forecast points after now, 0-48 (default 6)"),
        ),
        returns =
            "location{latitude, longitude, from (phone or request), " +
                "rounded_to_decimals}, now{time, temperature_c, symbol, summary, " +
                "precipitation_mm, precipitation_period, wind_speed_mps, " +
                "wind_from_deg, wind_from, humidity_pct, cloud_pct, pressure_hpa}, " +
                "next_hours[{time, temperature_c, symbol, summary, precipitation_mm, " +
                "wind_speed_mps}], next_12_hours{symbol, summary}, " +
                "next_24_hours{min_temperature_c, max_temperature_c, precipitation_mm}, " +
                "forecast_updated_at, fetched_at, expires_at, cached, stale, " +
                "source, attribution",
        example = "GET /v1/weather?hours=3",
        errors = listOf(
            "capability_disabled",
            "invalid_parameter",
            "agent_not_allowed",
            "permission_denied",
            "access_needed",
            "notifications_required",
            "capture_timeout",
            "upstream_failed",
        ),
    )
}
