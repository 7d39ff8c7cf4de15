/*
 * Parses a samples document and narrows its samples array to entries whose id and kind exactly
 * match the given filters, returning a new object that carries only api_revision, conventions and
 * the filtered list.
 */
package cc.sylatro.app.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * `samples.json` selection, filterable by id or kind. Remote copy at [URL],
 * bundled copy as [ASSET].
 */
object Samples {
    const val URL = "https://app.example/samples/samples.json"
    const val ASSET = "samples.json"

    fun select(file: String, id: String?, kind: String?): JSONObject {
        val root = JSONObject(file)
        // With no filters the parsed root comes back whole, including any other top-level keys.
        if (id == null && kind == null) return root
        val all = root.getJSONArray("samples")
        val filtered = JSONArray()
        for (i in 0 until all.length()) {
            val sample = all.getJSONObject(i)
            if (id != null && sample.optString("id") != id) continue
            if (kind != null && sample.optString("kind") != kind) continue
            filtered.put(sample)
        }
        // An empty result is an error only when an id was given, and it lists every known id; a
        // kind-only miss returns an empty list.
        if (id != null && filtered.length() == 0) {
            val known = (0 until all.length()).joinToString(", ") { all.getJSONObject(it).optString("id") }
            throw ErrorCatalog.error("not_found", "No sample \"$id\". Samples: $known.")
        }
        return JSONObject()
            .put("api_revision", root.opt("api_revision"))
            .put("conventions", root.opt("conventions"))
            .put("samples", filtered)
    }
}
