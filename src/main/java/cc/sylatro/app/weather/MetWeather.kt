/*
 * Turns MET Norway's compact forecast into a smaller reply. url builds the request with
 * coordinates rounded to two decimals, and httpDate reads HTTP date headers into epoch millis.
 * reply picks the latest forecast point at or before the given time, reshapes it and the points
 * after it, and sums up the following 24 hours. It uses summary and compass to add readable text
 * to each point. Apart from constants the object keeps no state, so every call depends only on its
 * arguments.
 */
package cc.sylatro.app.weather

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure MET Norway weather support: URL building (coordinates rounded to two
 * decimals), HTTP-date parsing, symbol-code summaries, the 8-point compass
 * in MET's convention (direction the wind comes from), and the trimming from
 * MET's full `compact` timeseries to this contract's reply shape.
 */
object MetWeather {

    /** Decimals that coordinates are rounded to. */
    const val DECIMALS = 2

    /**
     * Bounds for the hours argument; reply uses hours exactly as passed and does not clamp it to
     * these values.
     */
    const val DEFAULT_HOURS = 6
    const val MAX_HOURS = 48

    const val SOURCE = "MET Norway (api.met.no)"
    const val ATTRIBUTION = "Weather data from MET Norway, CC BY 4.0"
    const val URL = "https://api.met.no/weatherapi/locationforecast/2.0/compact"

    /**
     * BigDecimal(Double) keeps the double's exact binary value, so a coordinate written with a
     * trailing 5 can round down when its double lies just below the midpoint.
     */
    fun round(coord: Double): Double =
        BigDecimal(coord).setScale(DECIMALS, RoundingMode.HALF_UP).toDouble()

    fun url(lat: Double, lon: Double): String =
        "$URL?lat=${plain(round(lat))}&lon=${plain(round(lon))}"

    /**
     * stripTrailingZeros turns 10.00 into 1E+1, and toPlainString writes it back as "10", so the
     * query never carries exponent notation or padded zeros; 59.90 becomes "59.9".
     */
    private fun plain(d: Double) =
        BigDecimal(d).setScale(DECIMALS, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** RFC 1123 date "Thu, 16 Jul 2020 14:59:29 GMT" -> epoch millis. */
    fun httpDate(s: String?): Long? =
        s?.let {
            // A null input, or text that is not RFC 1123, gives null rather than an exception.
            runCatching {
                ZonedDateTime.parse(it.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrNull()
        }

    /**
     * MET symbol codes ("lightrainshowers_day", "rainshowersandthunder_night",
     * …): strip the _day/_night/_polartwilight variant, turn into a readable summary.
     */
    fun summary(symbol: String?): String? {
        if (symbol.isNullOrBlank()) return null
        // Trace for "lightrainshowersandthunder_day": base is "lightrainshowersandthunder" and
        // thunder is true. stripped becomes "lightrainshowers", the regex gives "light
        // rainshowers", and the showers replacement gives "light rain showers". The result is
        // "Light rain showers and thunder".
        val base = symbol.substringBefore('_')
        val thunder = base.endsWith("andthunder")
        val stripped = base.removeSuffix("andthunder")
            .replace("lightss", "light s") // e.g. lightssleetshowers
        // The lookahead stops a second space being added after "light" when the lightss
        // replacement already inserted one.
        val core = Regex("^(light|heavy)(?! )").replace(stripped, "$1 ")
            .replace("clearsky", "clear sky")
            .replace("partlycloudy", "partly cloudy")
            .replace("showers", " showers")
            .replace("  ", " ")
            .trim()
        val full = if (thunder) "$core and thunder" else core
        return full.replaceFirstChar { it.uppercase() }
    }

    private val COMPASS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /** 8-point compass rose from a meteorological direction in degrees (360 = N). */
    fun compass(deg: Double): String {
        // Adding 360 before the second modulo maps negative degrees into range; for example, -90
        // becomes 270.
        val norm = ((deg % 360) + 360) % 360
        // Each sector is 45 degrees wide and centred on its point. For 350, (350+22.5)/45 is 8.27,
        // which truncates to 8, and 8 % 8 gives N. For 200, the result is 4.94, giving S.
        return COMPASS[(((norm + 22.5) / 45).toInt()) % 8]
    }

    /**
     * Builds the contract reply from MET's compact timeseries JSON. The `now`
     * point is the last one at or before `now`; up to `hours` points within
     * `hours` hours follow it.
     */
    fun reply(body: JSONObject, now: Long, hours: Int, iso: (Long) -> String): JSONObject {
        val series = body.getJSONObject("properties").getJSONArray("timeseries")
        val points = (0 until series.length()).map { series.getJSONObject(it) }
            .mapNotNull { p -> runCatching { Instant.parse(p.getString("time")).toEpochMilli() }.getOrNull()?.let { it to p } }
        if (points.isEmpty()) throw IllegalArgumentException("MET Norway sent no forecast points.")

        // When every point lies after now, indexOfLast returns -1, and coercing it to 0 selects
        // the first point.
        val idx = points.indexOfLast { it.first <= now }.coerceAtLeast(0)
        val (nowTime, nowPoint) = points[idx]

        fun instant(p: JSONObject): JSONObject? =
            p.optJSONObject("data")?.optJSONObject("instant")?.optJSONObject("details")

        fun point(p: JSONObject, t: Long, full: Boolean): JSONObject {
            val inst = instant(p) ?: JSONObject()
            val data = p.getJSONObject("data")
            // The hourly period is preferred; the 6-hour period is used only when a point has no
            // next_1_hours block.
            val period = data.optJSONObject("next_1_hours") ?: data.optJSONObject("next_6_hours")
            // optString returns an empty string for a missing code, and ifEmpty turns that into
            // null.
            val symbol = period?.optJSONObject("summary")?.optString("symbol_code")?.ifEmpty { null }
            val precip = period?.optJSONObject("details")?.optDoubleOrNull("precipitation_amount")
            return JSONObject().apply {
                put("time", iso(t))
                put("temperature_c", inst.optDoubleOrNull("air_temperature") ?: JSONObject.NULL)
                put("symbol", symbol ?: JSONObject.NULL)
                put("summary", summary(symbol) ?: JSONObject.NULL)
                put("precipitation_mm", precip ?: JSONObject.NULL)
                put("wind_speed_mps", inst.optDoubleOrNull("wind_speed") ?: JSONObject.NULL)
                if (full) {
                    val fromDeg = inst.optDoubleOrNull("wind_from_direction")
                    put("wind_from_deg", fromDeg ?: JSONObject.NULL)
                    put("wind_from", fromDeg?.let { compass(it) } ?: JSONObject.NULL)
                    put("humidity_pct", inst.optDoubleOrNull("relative_humidity") ?: JSONObject.NULL)
                    put("cloud_pct", inst.optDoubleOrNull("cloud_area_fraction") ?: JSONObject.NULL)
                    put("pressure_hpa", inst.optDoubleOrNull("air_pressure_at_sea_level") ?: JSONObject.NULL)
                    put("precipitation_period", when {
                        data.has("next_1_hours") -> "next_1_hours"
                        data.has("next_6_hours") -> "next_6_hours"
                        else -> JSONObject.NULL
                    })
                }
            }
        }

        // Both limits apply. For example, with hours = 3 at most three points are kept, and only
        // those within three hours of the now point. With hours = 0 the list is empty.
        val next = points.drop(idx + 1)
            .filter { it.first - nowTime <= hours * 3_600_000L }
            .take(hours)
        // The now point itself is included, and points at exactly 24 hours are excluded.
        val day = points.drop(idx).filter { it.first - nowTime < 24 * 3_600_000L }
        val temps = day.mapNotNull { instant(it.second)?.optDoubleOrNull("air_temperature") }
        // Only next_1_hours amounts are summed, so points that carry only a 6-hour period add
        // nothing to the daily total.
        val precipDay = day.mapNotNull {
            it.second.getJSONObject("data").optJSONObject("next_1_hours")
                ?.optJSONObject("details")?.optDoubleOrNull("precipitation_amount")
        }

        return JSONObject().apply {
            put("now", point(nowPoint, nowTime, true))
            put("next_hours", JSONArray(next.map { point(it.second, it.first, false) }))
            put("next_24_hours", JSONObject().apply {
                put("min_temperature_c", temps.minOrNull() ?: JSONObject.NULL)
                put("max_temperature_c", temps.maxOrNull() ?: JSONObject.NULL)
                // The sum is rounded to one decimal; for example, 1.26 becomes 12.6, rounds to 13,
                // and yields 1.3.
                put(
                    "precipitation_mm",
                    if (precipDay.isEmpty()) JSONObject.NULL
                    else Math.round(precipDay.sum() * 10) / 10.0,
                )
            })
            // The 12-hour outlook is taken from the now point only.
            val period12 = nowPoint.getJSONObject("data").optJSONObject("next_12_hours")
            val symbol12 = period12?.optJSONObject("summary")?.optString("symbol_code")?.ifEmpty { null }
            put("next_12_hours", JSONObject().apply {
                put("symbol", symbol12 ?: JSONObject.NULL)
                put("summary", summary(symbol12) ?: JSONObject.NULL)
            })
            // Unlike the other fields, forecast_updated_at is left out entirely, rather than set
            // to null, when the date is missing or unparseable.
            body.getJSONObject("properties").optJSONObject("meta")?.optString("updated_at")
                ?.ifEmpty { null }
                ?.let { s -> runCatching { Instant.parse(s).toEpochMilli() }.getOrNull() }
                ?.let { t -> put("forecast_updated_at", iso(t)) }
        }
    }

    /**
     * optDouble gives NaN for a value that is not numeric, and NaN is mapped to null like an
     * absent key.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null
}
