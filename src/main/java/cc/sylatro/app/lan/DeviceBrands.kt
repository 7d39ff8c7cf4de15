/*
 * Loads a bundled JSON brand catalog once at construction, then matches discovered network devices
 * to brands by regex and serves the catalog and logo bytes. Every lookup only reads the list built
 * in init, so catalog order decides which pattern wins when several match.
 */
package cc.sylatro.app.lan

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DeviceBrands(context: Context) {
    /**
     * Patterns ignore case, and a missing or non-dark background counts as light.
     */
    data class Brand(val id: String, val name: String, val pattern: Regex, val asset: String, val resource: String, val mime: String, val dark: Boolean, val source: String, val sha256: String) {
        val logoPath get() = "/v1/lan/brands/$id/logo?raw=1"
        fun json() = JSONObject().put("id", id).put("name", name).put("logo_url", logoPath).put("mime", mime).put("background", if (dark) "dark" else "light").put("source", source).put("sha256", sha256)
    }

    val version: Int
    val all: List<Brand>

    init {
        // Any missing file or required key throws here, so construction fails instead of yielding
        // a partial list.
        val root = JSONObject(context.assets.open("device-brands/catalog.json").bufferedReader().use { it.readText() })
        version = root.getInt("version")
        val array = root.getJSONArray("brands")
        all = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Brand(
                item.getString("id"),
                item.getString("name"),
                Regex(item.getString("pattern"), RegexOption.IGNORE_CASE),
                item.getString("asset"),
                item.getString("resource"),
                item.getString("mime"),
                item.optString("background") == "dark",
                item.getString("source"),
                item.getString("sha256"),
            )
        }
    }

    fun get(id: String) = all.firstOrNull { it.id == id }

    fun find(device: NetworkDevices.Device): Brand? {
        // Joins the name, title and model hints so one pattern can match any of them, and the
        // first catalog match wins.
        val text = listOf(device.name, NetworkDevicePresentation.describe(device).title, device.modelHints.joinToString(" ")).joinToString(" ")
        return all.firstOrNull { it.pattern.containsMatchIn(text) }
    }

    /**
     * Unmatched devices drop out, and brands sort by device count, with ties sorted by name.
     */
    fun common(devices: List<NetworkDevices.Device>): List<Pair<Brand, Int>> =
        devices.mapNotNull(::find).groupBy { it.id }.values
            .map { matches -> matches.first() to matches.size }
            .sortedWith(compareByDescending<Pair<Brand, Int>> { it.second }.thenBy { it.first.name })

    fun json() = JSONObject().put("version", version).put("brands", JSONArray(all.map { it.json() }))

    // Raw logo bytes from the bundled brand assets.
    fun logo(context: Context, brand: Brand): ByteArray =
        context.assets.open("device-brands/${brand.asset}").use { it.readBytes() }
}
