/*
 * Turns hardware model identifiers into readable names from a small fixed table, and exports that
 * table as JSON tagged with one source.
 */
package cc.sylatro.app.lan

import org.json.JSONArray
import org.json.JSONObject

object DeviceModelNames {
    const val SOURCE = "https://support.apple.com/102869"
    val known = linkedMapOf("Mac14,2" to "MacBook Air (M2, 2022)", "Mac14,15" to "MacBook Air (15-inch, M2, 2023)", "MacBookAir10,1" to "MacBook Air (M1, 2020)")

    /**
     * Lookup ignores case, and unknown identifiers come back unchanged.
     */
    fun label(identifier: String) = known.entries.firstOrNull { it.key.equals(identifier, true) }?.value ?: identifier

    fun json() = JSONArray(known.map { (identifier, name) ->
        JSONObject().put("identifier", identifier).put("name", name).put("brand", "apple").put("source", SOURCE)
    })
}
