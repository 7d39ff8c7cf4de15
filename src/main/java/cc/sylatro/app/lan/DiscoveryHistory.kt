/*
 * Keeps a capped list of discovered LAN devices for each scope in private shared preferences and
 * merges each new scan into it. The whole store is one JSON string whose keys are scopes and whose
 * values hold an updated time and a device array. read and update each parse it fresh under a lock
 * shared by every instance, and update commits before returning the merged list.
 */
package cc.sylatro.app.lan

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

class DiscoveryHistory(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("network_discovery_history", Context.MODE_PRIVATE)

    /**
     * Missing or unparsable stored text yields an empty object, so a corrupt store reads as no
     * history.
     */
    private fun scopes(): JSONObject =
        runCatching { JSONObject(prefs.getString("scopes", "{}")!!) }.getOrDefault(JSONObject())

    fun read(scope: String, now: Long = System.currentTimeMillis()): List<NetworkDevices.Device> =
        synchronized(lock) {
            decode(scopes().optJSONObject(scope) ?: JSONObject(), now)
        }

    @Throws(JSONException::class)
    fun update(
        scope: String,
        observed: List<NetworkDevices.Device>,
        reliable: Boolean,
        now: Long = System.currentTimeMillis(),
    ): List<NetworkDevices.Device> = synchronized(lock) {
        val root = scopes()
        val previous = decode(root.optJSONObject(scope) ?: JSONObject(), now)
            .associateBy { it.host }
            .toMutableMap()
        // A host seen in this scan replaces its stored entry outright, marked connected and
        // stamped with now.
        observed.forEach { device ->
            previous[device.host] = device.copy(connected = true, lastSeen = now)
        }
        val observedHosts = observed.mapTo(mutableSetOf()) { it.host }
        // Newest first, capped at 256. When the scan is reliable, stored hosts it missed are
        // marked disconnected; otherwise they keep the freshness-limited flag from decode.
        val devices = previous.values
            .sortedByDescending { it.lastSeen }
            .take(256)
            .map { device ->
                if (reliable && device.host !in observedHosts) device.copy(connected = false) else device
            }
        val array = JSONArray(devices.map { device ->
            JSONObject()
                .put("host", device.host)
                .put("name", device.name)
                .put("services", JSONArray(device.services))
                .put("camera", device.cameraCandidate)
                .put("models", JSONArray(device.modelHints))
                .put("connected", device.connected)
                .put("last_seen", device.lastSeen)
        })
        // The scope just written carries updated = now, so pruning keeps it unless other scopes
        // record later times.
        root.put(scope, JSONObject().put("updated", now).put("devices", array))
        // Keep only the 8 most recently updated scopes.
        root.keys().asSequence()
            .sortedByDescending { root.getJSONObject(it).optLong("updated") }
            .drop(8)
            .toList()
            .forEach { root.remove(it) }
        // commit writes synchronously, and a failed write throws IllegalStateException instead of
        // returning the list.
        if (!prefs.edit().putString("scopes", root.toString()).commit()) {
            error("Unable to save network inventory")
        }
        devices
    }

    private fun decode(record: JSONObject, now: Long): List<NetworkDevices.Device> {
        val array = record.optJSONArray("devices") ?: return emptyList()
        // At most 256 stored entries are read; entries that are not objects are skipped.
        return (0 until min(array.length(), 256)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val host = item.optString("host")
            // Hosts for which LanRules.ipv4 returns null are dropped.
            LanRules.ipv4(host) ?: return@mapNotNull null
            val lastSeen = item.optLong("last_seen")
            // connected survives only if it was stored as true and last_seen lies within
            // FRESH_MILLIS before now. With now at 1_000_000, a last_seen of 900_000 stays
            // connected, while 850_000 or a future 1_100_000 does not.
            NetworkDevices.Device(
                host = host,
                name = NetworkDevices.cleanName(item.optString("name")),
                services = item.decodeStrings("services"),
                cameraCandidate = item.optBoolean("camera"),
                modelHints = item.decodeStrings("models"),
                connected = item.optBoolean("connected") &&
                        now >= lastSeen && now - lastSeen <= FRESH_MILLIS,
                lastSeen = lastSeen,
            )
        }
    }

    private fun JSONObject.decodeStrings(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        // Reads at most 40 entries, each passed through cleanName.
        return (0 until min(array.length(), 40))
            .map { index -> NetworkDevices.cleanName(array.optString(index)) }
    }

    companion object {
        const val FRESH_MILLIS = 2 * 60_000L
        /**
         * Static, so read-modify-write cycles from separate instances in one process cannot
         * interleave.
         */
        private val lock = Any()
    }
}
