/*
 * Turns the Endpoints catalog into MCP tool definitions and translates MCP calls to and from the
 * HTTP-style endpoint model. At listing time, specs filters the catalog, name derives each tool
 * name (override first, else a path-based base with a method suffix on collision), and tool
 * bundles name, description, inputSchema and annotations. At call time, byName maps a tool name
 * back to its spec, route splits the argument object into path, query, body and idempotency parts,
 * and result wraps the endpoint's status, content type and bytes into an MCP result, lifting
 * base64 media out of JSON into native items. downloadUri supplies the link used when media is too
 * large to embed. The object keeps no mutable state, so specs and names are recomputed on every
 * call.
 */
package cc.sylatro.app.api

import java.net.URLEncoder
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tool definitions generated from the Endpoints catalog: every endpoint in Endpoints.all
 * that is not excluded appears as a tool automatically.
 *
 * Tool names come from the path, with the method only as a suffix on collision. The overrides
 * table holds the few names the rule cannot derive; everything else is derived, so an added
 * endpoint needs no entry.
 */
object McpTools {

    // Endpoints that are never exposed as tools.
    val EXCLUDED: Set<String> = setOf(
        Endpoints.MCP, Endpoints.PAIR, Endpoints.HELPER, Endpoints.HELPER_LEGACY, Endpoints.OPENAPI,
    ).map { it.key }.toSet()

    // Exact tool names for the keys the derivation cannot produce.
    private val OVERRIDES = mapOf(
        "GET /lan-cameras/framing/{id}" to "lan_cameras_framing_status",
        "GET /resource-jobs" to "resource_jobs_list",
        "GET /resource-jobs/{id}" to "resource_jobs_get",
        "DELETE /resource-jobs/{id}" to "resource_jobs_cancel",
        "GET /log" to "log_read",
        "POST /log" to "log_note",
        "GET /log/{id}" to "log_entry",
        "GET /feedback" to "feedback_list",
        "POST /feedback" to "feedback_file",
        "GET /feedback/{id}" to "feedback_get",
        "POST /feedback/{id}/followup" to "feedback_followup",
        "POST /interactions" to "interactions_send",
        "GET /interactions" to "interactions_list",
        "GET /interactions/{id}" to "interactions_get",
        "DELETE /interactions/{id}" to "interactions_cancel",
        "GET /speaker" to "speaker_status",
        "DELETE /speaker" to "speaker_stop",
        "GET /files" to "files_list",
        "GET /files/{id}" to "files_get",
        "DELETE /files/{id}" to "files_delete",
        "POST /files" to "files_receive",
        "GET /shares" to "shares_list",
        "GET /shares/{id}" to "shares_get",
        "DELETE /shares/{id}" to "shares_delete",
        "GET /downloads" to "downloads_list",
        "GET /downloads/{id}" to "downloads_get",
        "DELETE /downloads/{id}" to "downloads_delete",
        "GET /tour" to "tour_get",
        "DELETE /tour" to "tour_end",
        "POST /schedule" to "schedule_set",
        "GET /schedule" to "schedule_get",
        "DELETE /schedule" to "schedule_remove",
        "POST /schedule/run/{id}" to "schedule_run",
        "GET /captures" to "captures_list",
        "GET /captures/{id}" to "captures_get",
        "DELETE /captures/{id}" to "captures_delete",
        "GET /captures/storage" to "captures_storage_get",
        "POST /captures/storage" to "captures_storage_set",
        "GET /outbound" to "outbound_list",
        "GET /outbound/{id}" to "outbound_entry",
        "GET /schedule/assets" to "schedule_assets_list",
        "GET /schedule/assets/{name}" to "schedule_asset_get",
        "DELETE /schedule/assets/{name}" to "schedule_asset_delete",
        "POST /watches" to "watches_start",
        "GET /watches" to "watches_list",
        "GET /watches/{id}" to "watches_get",
        "DELETE /watches/{id}" to "watches_stop",
    )

    // Transport fields left out of the tool schemas.
    private val HIDDEN_PARAMS = setOf("raw")

    // Array params whose items are strings; every other array param holds objects.
    private val STRING_ARRAYS = setOf("store", "kinds", "only", "hosts", "applets", "data")
    /**
     * Used by inputSchema for params of type "array": "hosts" gives string items, any name not in
     * STRING_ARRAYS gives object items.
     */
    fun arrayItemType(name: String) = if (name in STRING_ARRAYS) "string" else "object"

    /**
     * Same "METHOD /path" form as the OVERRIDES and EXCLUDED keys, e.g. "GET /log/{id}".
     */
    private val EndpointSpec.key get() = "$method $path"

    /**
     * A getter, so the catalog is re-filtered on every access; name() and byName() therefore scan
     * the whole list in Endpoints.all order each time.
     */
    val specs: List<EndpointSpec> get() = Endpoints.all.filter { it.key !in EXCLUDED }

    /**
     * Drops empty and {placeholder} segments, turns every non-alphanumeric character into an
     * underscore and lowercases, so "/lan-cameras/framing/{id}" gives "lan_cameras_framing"; the
     * method plays no part.
     */
    private fun base(e: EndpointSpec): String = e.path.split("/")
        .filter { it.isNotEmpty() && !it.startsWith("{") }
        .joinToString("_") { it.replace(Regex("[^A-Za-z0-9]"), "_").lowercase() }

    /**
     * An override always wins; only endpoints without one go through the derivation.
     */
    fun name(e: EndpointSpec): String = OVERRIDES[e.key] ?: run {
        val b = base(e)
        // Identity comparison keeps a spec from colliding with itself, and overridden specs are
        // ignored, so if only "GET /foo" and "POST /foo" lack overrides they become "foo_get" and
        // "foo_post", while a lone "/foo" stays "foo".
        val collides = specs.any { it !== e && OVERRIDES[it.key] == null && base(it) == b }
        if (collides) "${b}_${e.method.lowercase()}" else b
    }

    /**
     * Reverse lookup by recomputing every spec's name; the first match in catalog order is
     * returned, and an unknown name yields null.
     */
    fun byName(name: String): EndpointSpec? = specs.firstOrNull { name(it) == name }

    /**
     * Captures placeholder names in order of appearance: "/schedule/assets/{name}" gives ["name"].
     */
    fun pathParams(e: EndpointSpec): List<String> =
        Regex("""\{([^}]+)}""").findAll(e.path).map { it.groupValues[1] }.toList()

    /**
     * Hidden params are filtered here, so both the schema and route() treat them as unknown.
     */
    private fun queryParams(e: EndpointSpec) = e.query.filter { it.name !in HIDDEN_PARAMS }
    private fun bodyParams(e: EndpointSpec) = e.body.filter { it.name !in HIDDEN_PARAMS }

    /**
     * Builds a JSON Schema object from path, query and body params; route() uses the same three
     * sources, so the schema and the accepted arguments stay in step.
     */
    fun inputSchema(e: EndpointSpec): JSONObject {
        val props = JSONObject()
        val required = JSONArray()
        // Path params are always typed string and always required, whatever the endpoint declares.
        pathParams(e).forEach { p ->
            props.put(p, JSONObject().put("type", "string").put("description", "The $p${e.fullPath}"))
            required.put(p)
        }
        (queryParams(e) + bodyParams(e)).forEach { p ->
            val s = JSONObject().put("type", jsonType(p.type)).put("description", p.description)
            // The declared enum values are copied as-is into the schema.
            p.enum?.let { s.put("enum", JSONArray(it)) }
            // Plain arrays get item types by name; the "object|array" union always gets object
            // items.
            if (p.type == "array") s.put("items", JSONObject().put("type", arrayItemType(p.name)))
            else if (p.type == "object|array") s.put("items", JSONObject().put("type", "object"))
            props.put(p.name, s)
            // Query and body params land in one flat property set, so a name shared by both
            // appears once, with the later definition winning.
            if (p.required) required.put(p.name)
        }
        // Idempotency key on endpoints that declare it: the same key replays the first result.
        if (e.idempotent) props.put(
            "idempotency_key",
            JSONObject()
                .put("type", "string")
                .put("description", "Any UUID; repeating the call with the same key within 24 h returns the first result instead of acting twice"),
        )
        // The property itself is declared only for idempotent endpoints; this adds just the
        // required entry.
        if (e.idempotencyRequired) required.put("idempotency_key")
        return JSONObject().put("type", "object").put("properties", props).put("required", required)
    }

    // Union types ("object|array") become a JSON Schema type array; everything else one string.
    fun jsonType(type: String): Any = type.split("|").let { if (it.size == 1) it[0] else JSONArray(it) }

    // The endpoint summary plus the return shape; switched-off capabilities get an extra line
    // so an agent whose call was refused sees why.
    fun description(e: EndpointSpec, switchedOff: Boolean = false): String {
        // Trailing periods are trimmed first so the sentence ends with exactly one: "List files."
        // becomes "List files. Returns: ….".
        val sb = StringBuilder(e.summary.trimEnd('.'))
            .append(". Returns: ").append(e.returns).append('.')
        // Over MCP the speaker clip is passed as `url`.
        if (e === Endpoints.SPEAKER_PLAY) sb.append(
            " Over MCP, pass the audio as url (raw audio bytes need the HTTP endpoint).",
        )
        // The flag comes from the caller; nothing here checks whether the capability is actually
        // off.
        if (switchedOff) sb.append(
            " Switched off on the phone right now: calls fail with capability_disabled until the owner turns it on.",
        )
        return sb.toString()
    }

    fun tool(e: EndpointSpec, switchedOff: Boolean = false): JSONObject {
        // The title is the summary cut to 80 characters.
        val annotations = JSONObject().put("title", e.summary.take(80))
        // Hints follow the HTTP method only: GET is read-only, DELETE is destructive, and every
        // other method is a non-destructive write.
        when (e.method) {
            "GET" -> annotations.put("readOnlyHint", true)
            "DELETE" -> annotations.put("readOnlyHint", false).put("destructiveHint", true)
            else -> annotations.put("readOnlyHint", false).put("destructiveHint", false)
        }
        return JSONObject()
            .put("name", name(e))
            .put("description", description(e, switchedOff))
            .put("inputSchema", inputSchema(e))
            .put("annotations", annotations)
    }

    /**
     * The message is phrased for the calling agent and names the offending argument.
     */
    class ArgError(message: String) : Exception(message)

    /**
     * Path and query values are already stringified; body keeps the original JSON values, so
     * numbers and nested objects pass through unchanged.
     */
    class Routed(
        val queries: Map<String, String>,
        val pathParams: Map<String, String>,
        val body: JSONObject,
        val idempotencyKey: String?,
    )

    // Splits tool args into path, query and body parts. Unknown keys are an error naming the
    // argument. idempotency_key is only honoured on endpoints that declare it.
    fun route(e: EndpointSpec, args: JSONObject): Routed {
        val pathKeys = pathParams(e)
        val queryKeys = queryParams(e).map { it.name }.toSet()
        val bodyKeys = bodyParams(e).map { it.name }.toSet()
        val queries = mutableMapOf<String, String>()
        val paths = mutableMapOf<String, String>()
        val body = JSONObject()
        var idem: String? = null
        args.keys().forEach { k ->
            val v = args.opt(k)
            // A key set to JSON null is dropped as if absent, but args.has below still counts it
            // present, so a null required query or body param passes that check.
            if (v == null || v == JSONObject.NULL) return@forEach
            when {
                // Branch order matters: the idempotency key is claimed first, but only on
                // idempotent endpoints; elsewhere it falls through and normally ends as an unknown
                // argument. A key that is both a path and query param goes to the path.
                k == IDEMPOTENCY_ARG && e.idempotent -> idem = v.toString()
                // str() turns whole-number doubles into integers, so 5.0 becomes "5" rather than
                // "5.0" in the URL.
                k in pathKeys -> paths[k] = str(v)
                k in queryKeys -> queries[k] = str(v)
                k in bodyKeys -> body.put(k, v)
                else -> throw ArgError("Unknown argument \"$k\" for ${name(e)}.")
            }
        }
        /**
         * A missing or blank path value (e.g. "  ") is rejected, since it would leave an empty
         * segment in the route.
         */
        pathKeys.firstOrNull { paths[it].isNullOrBlank() }?.let {
            throw ArgError("Missing required argument \"$it\".")
        }
        (queryParams(e) + bodyParams(e)).firstOrNull { it.required && !args.has(it.name) }?.let {
            throw ArgError("Missing required argument \"${it.name}\".")
        }
        /**
         * The idempotency key stays null when absent or when the endpoint does not declare it.
         */
        return Routed(queries, paths, body, idem)
    }

    /**
     * Must match the property name written by inputSchema.
     */
    const val IDEMPOTENCY_ARG = "idempotency_key"

    /**
     * Whole doubles and floats print as longs: 3.0 gives "3", 2.5 stays "2.5"; infinities and NaN
     * fail the check and print via toString.
     */
    private fun str(v: Any): String = when (v) {
        is Double -> if (v % 1.0 == 0.0 && !v.isInfinite()) v.toLong().toString() else v.toString()
        is Float -> if (v % 1f == 0f && !v.isInfinite()) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    // Embed cap: media over this is not embedded; the caller gets a download resource_link
    // when one is available, otherwise an error.
    const val MAX_EMBEDDED_BYTES = 8 * 1024 * 1024

    fun result(
        status: Int,
        contentType: String,
        bytes: ByteArray,
        headers: Map<String, String> = emptyMap(),
        downloadUri: String? = null,
    ): JSONObject {
        val content = JSONArray()
        val result = JSONObject().put("content", content)
        // Parameters and case are stripped: "Application/JSON; charset=utf-8" gives
        // "application/json".
        val mime = contentType.substringBefore(';').trim().lowercase()
        // Every status of 400 or more returns the body as text with isError, whatever its content
        // type.
        if (status >= 400) {
            content.put(text(String(bytes)))
            return result.put("isError", true)
        }
        val media = mime != "application/json" && !mime.startsWith("text/")
        // The cap is 8 * 1024 * 1024 = 8,388,608 bytes; a body of exactly that size is still
        // embedded.
        if (media && bytes.size > MAX_EMBEDDED_BYTES) {
            // The link result is not flagged as an error; only the no-link case is.
            if (downloadUri != null) content.put(
                JSONObject()
                    .put("type", "resource_link")
                    .put("uri", downloadUri)
                    .put("name", "download")
                    .put("mimeType", mime)
                    .put("size", bytes.size)
                    .put(
                        "description",
                        "Download over HTTP with your existing Sylatro Bearer header; no key is included in this URL.",
                    ),
            )
            else {
                // The MB figure is derived from the constant, so it reads 8 here.
                content.put(
                    text("Media exceeds the ${MAX_EMBEDDED_BYTES / (1024 * 1024)} MB MCP attachment limit. Use the HTTP endpoint."),
                )
                result.put("isError", true)
            }
            return result
        }
        when {
            mime == "application/json" -> {
                // A body that is not a JSON object, such as a top-level array, fails parsing and
                // is returned as plain text without structuredContent.
                val json = runCatching { JSONObject(String(bytes)) }.getOrNull()
                if (json == null) { content.put(text(String(bytes))); return result }
                val media = mutableListOf<JSONObject>()
                // Lifting mutates json before it is serialised, so both the text item and
                // structuredContent carry placeholders instead of base64.
                liftMedia(json, media)
                content.put(text(json.toString()))
                // The text item sits at index 0, so media item n lands at content index n,
                // matching the number in its placeholder.
                media.forEach { content.put(it) }
                result.put("structuredContent", json)
            }
            mime.startsWith("image/") || mime.startsWith("audio/") -> {
                // No lifting for bare media: meta rides along, the bytes go in natively.
                val meta = JSONObject().put("mime", mime).put("size_bytes", bytes.size)
                // Only headers with the exact-case "X-Sylatro-" prefix are copied:
                // "X-Sylatro-Width" becomes "width".
                for ((k, v) in headers) {
                    if (k.startsWith("X-Sylatro-")) {
                        meta.put(k.removePrefix("X-Sylatro-").lowercase(), v)
                    }
                }
                content.put(text(meta.toString()))
                // The earlier branch guarantees the mime is image/ or audio/ here.
                val type = if (mime.startsWith("image/")) "image" else "audio"
                content.put(media(type, Base64.getEncoder().encodeToString(bytes), mime))
            }
            mime.startsWith("text/") || mime == "application/x-ndjson" ->
                content.put(text(String(bytes)))
            else -> content.put(
                JSONObject().put("type", "resource").put(
                    "resource",
                    JSONObject()
                        .put("uri", "sylatro://result/${UUID.randomUUID()}")
                        .put("mimeType", mime)
                        .put("blob", Base64.getEncoder().encodeToString(bytes)),
                ),
            )
        }
        return result
    }

    // Download URI for GET routes: the HTTP route plus its arguments, each percent-encoded.
    // No credentials are embedded; other methods get none.
    fun downloadUri(
        baseUrl: String,
        spec: EndpointSpec,
        paths: Map<String, String>,
        queries: Map<String, String>,
    ): String? {
        // Only GET routes get a link; POST and DELETE return null, so result() reports oversized
        // media for them as an error.
        if (spec.method != "GET") return null
        var route = spec.path
        // Each named placeholder is replaced with its encoded value; a placeholder with no entry
        // stays in the route literally.
        paths.forEach { (name, value) ->
            route = route.replace("{$name}", encodeUri(value))
        }
        // Query pairs follow the map's iteration order.
        val query = queries.entries.joinToString("&") {
            "${encodeUri(it.key)}=${encodeUri(it.value)}"
        }
        val suffix = if (query.isEmpty()) "" else "?$query"
        // Path "/files/{id}" with id "a b" and query kind=x gives baseUrl + "/files/a%20b?kind=x".
        return baseUrl + route + suffix
    }

    /**
     * URLEncoder form-encodes spaces as "+"; a literal "+" is already "%2B" by then, so this swap
     * only touches spaces.
     */
    private fun encodeUri(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun text(s: String) = JSONObject().put("type", "text").put("text", s)
    private fun media(type: String, b64: String, mime: String) =
        JSONObject().put("type", type).put("data", b64).put("mimeType", mime)

    // Moves base64 media under `data_base64` anywhere in the JSON into native content items and
    // leaves a placeholder behind. Blobs of unknown type stay where they are.
    private fun liftMedia(o: JSONObject, into: MutableList<JSONObject>) {
        // Keys are copied to a list first, and children are lifted before this object, so nested
        // blobs get lower item numbers than their parent's blob.
        for (k in o.keys().asSequence().toList()) {
            when (val v = o.opt(k)) {
                is JSONObject -> liftMedia(v, into)
                is JSONArray -> for (i in 0 until v.length()) {
                    val item = v.opt(i)
                    if (item is JSONObject) liftMedia(item, into)
                }
            }
        }
        // Only a string data_base64 is lifted; other value types are left alone.
        val b64 = o.opt("data_base64") as? String ?: return
        // If no media type can be determined the blob stays inline in the JSON.
        val mime = mimeOf(o, b64) ?: return
        val type = if (mime.startsWith("audio/")) "audio" else "image"
        into += media(type, b64, mime)
        // The placeholder number is the 1-based count of items lifted so far, e.g. "[image content
        // item 2]".
        o.put("data_base64", "[$type content item ${into.size}]")
    }

    // Media type of a blob: an image/ or audio/ `mime`, else the `format`, else the magic prefix.
    fun mimeOf(o: JSONObject, b64: String): String? {
        (o.opt("mime") as? String)?.let {
            // A mime outside image/ and audio/, such as "video/mp4", is ignored and the format
            // field is tried next.
            if (it.startsWith("image/") || it.startsWith("audio/")) return it
        }
        // The format is lowercased first, so "JPG" maps to image/jpeg; m4a and mp4 both map to
        // audio/mp4.
        when ((o.opt("format") as? String)?.lowercase()) {
            "jpg", "jpeg" -> return "image/jpeg"
            "png" -> return "image/png"
            "heic" -> return "image/heic"
            "webp" -> return "image/webp"
            "wav" -> return "audio/wav"
            "mp3" -> return "audio/mpeg"
            "aac", "m4a", "mp4" -> return "audio/mp4"
        }
        // The last resort inspects the base64 text itself and recognises only JPEG and PNG, so
        // audio without mime or format yields null.
        return when {
            b64.startsWith("/9j/") -> "image/jpeg"
            b64.startsWith("iVBOR") -> "image/png"
            else -> null
        }
    }
}
