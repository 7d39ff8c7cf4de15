/*
 * Turns raw discovery observations (JSON objects with host, name, service, source and
 * advertised_model fields) into one Device per IPv4 host, plus readable labels for service
 * identifiers. devices merges every observation for a host into a single entry, and cleanName
 * filters each name, service and model string before it is merged. serviceLabel is separate from
 * that merge path and maps one service string to a display label.
 */
package cc.sylatro.app.lan

import org.json.JSONArray
import org.json.JSONObject

object NetworkDevices {
    /**
     * Drops control and format characters, trims, strips a leading 12-hex-digit "@" prefix and
     * caps at 100 chars, so "a1b2c3d4e5f6@Kitchen" becomes "Kitchen".
     */
    fun cleanName(value: String): String =
        value.filterNot { it.isISOControl() || it.category == CharCategory.FORMAT }
            .trim()
            .replace(Regex("^[0-9a-fA-F]{12}@"), "")
            .take(100)

    /**
     * A non-null catalog label wins; otherwise the first matching branch decides, so a service
     * containing both "_googlecast." and "_http." is labelled Google Cast.
     */
    fun serviceLabel(service: String): String = DiscoveryCatalog.label(service) ?: when {
        service == "tapo_camera" -> "Tapo camera"
        service == "tplink_router" -> "Router management"
        service == "tplink_smart_device" -> "Smart device"
        service.contains("_linkplay.") -> "WiiM / LinkPlay audio"
        service.contains("InternetGatewayDevice", ignoreCase = true) -> "Router service"
        service.contains("_googlecast.") -> "Google Cast"
        service.contains("_spotify-connect.") -> "Spotify Connect"
        service.contains("_airplay.") || service.contains("_raop.") -> "AirPlay"
        service.contains("_sonos.") -> "Sonos"
        service.contains("_rtsp.") -> "Camera / video stream"
        service == "onvif_candidate" -> "ONVIF camera"
        service.contains("_shelly.") -> "Shelly smart device"
        service.contains("_ipp.") -> "Printer"
        service.contains("_http.") || service.contains("_https.") -> "Web service"
        service.contains("MediaRenderer", ignoreCase = true) -> "Media player / TV"
        service.contains("MediaServer", ignoreCase = true) -> "Media server"
        else -> "Network service"
    }

    /**
     * devices never sets connected or lastSeen, so entries it builds keep the defaults.
     */
    data class Device(
        val host: String,
        val name: String,
        val services: List<String>,
        val cameraCandidate: Boolean,
        val modelHints: List<String> = emptyList(),
        val connected: Boolean = true,
        val lastSeen: Long = 0,
    )

    /**
     * Reads at most 256 array positions and skips non-object entries and hosts LanRules.ipv4
     * rejects, so getString("host") below always finds a value.
     */
    fun devices(observations: JSONArray): List<Device> = (0 until observations.length().coerceAtMost(256))
        .mapNotNull { observations.optJSONObject(it) }
        .filter { LanRules.ipv4(it.optString("host")) != null }
        .groupBy { it.getString("host") }
        .map { (host, list) ->
            val names = list.map { cleanName(it.optString("name")) }.filter { it.isNotBlank() }.distinct()
            // Names that look like hex identifiers sort after readable ones
            val readableNames = names.sortedWith(
                compareBy<String> { it.matches(Regex("[0-9a-fA-F]{8,}.*")) }
                    .thenComparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a, b) }
            )
            val services = list.map { cleanName(it.optString("service")) }.filter { it.isNotBlank() }.distinct().sorted()
            // Tests the raw service string, not the cleaned one, and treats any ONVIF-sourced
            // observation as a camera.
            val isCameraCandidate = list.any {
                it.optString("service") == "tapo_camera" ||
                    it.optString("source") == "onvif" ||
                    it.optString("service").contains("_rtsp._tcp")
            }
            // The display name is the first readable name, or the host address if none survive
            // cleaning; the final list is sorted case-insensitively by that name.
            Device(host, readableNames.firstOrNull() ?: host, services, isCameraCandidate, list.map { cleanName(it.optString("advertised_model")) }.filter { it.isNotBlank() }.distinct())
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
}
