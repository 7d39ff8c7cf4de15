package cc.sylatro.app.weather

/**
 * Thrown when the forecast service can't provide a forecast. `status`
 * and `reason` describe the upstream failure, when known.
 */
class WeatherUnavailable(
    message: String,
    val status: Int? = null,
    val reason: String? = null,
) : Exception(message)
