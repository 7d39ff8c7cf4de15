/*
 * Stores per application and sensor delays through injected read and write callbacks, under the
 * key "application|sensor".
 */
package cc.sylatro.app.appdevices

/**
 * Search delays, in seconds, stored per application and sensor.
 */
class SensorSearchDelays(
    private val read: (String) -> Int?,
    private val write: (String, Int?) -> Unit,
) {
    companion object {
        const val MIN_SECONDS = 10
        const val MAX_SECONDS = 3_600
        const val DEFAULT_SECONDS = 60
        /**
         * Only an Int or Long within 10..3600 passes; null and other types fail.
         */
        fun validSeconds(value: Any?) = (value as? Int)?.let { it in MIN_SECONDS..MAX_SECONDS } ?: (value as? Long)?.let { it in MIN_SECONDS.toLong()..MAX_SECONDS.toLong() } == true
    }

    private fun key(application: String, sensor: String): String {
        // Names that break either pattern make require throw, e.g. "Cam".
        require(application.matches(Regex("[a-z][a-z0-9_]{0,63}")))
        require(sensor.matches(Regex("[a-z][a-zA-Z0-9_:/-]{0,127}")))
        return "$application|$sensor"
    }

    /**
     * A missing or out-of-range stored value yields 60, e.g. a stored 5 returns 60.
     */
    fun seconds(application: String, sensor: String) = read(key(application, sensor))?.takeIf { it in MIN_SECONDS..MAX_SECONDS } ?: DEFAULT_SECONDS
    /**
     * Null passes validation and is handed to write.
     */
    fun set(application: String, sensor: String, seconds: Int?) { require(seconds == null || validSeconds(seconds)); write(key(application, sensor), seconds) }
}
