/*
 * Builds an OpenAPI 3.1 document in one pass over Endpoints.all, placing each endpoint's operation
 * under its fullPath and lowercase method. Each operation collects path placeholders, query params
 * and an optional Idempotency-Key header as parameters, turns body params into a JSON request
 * schema, and groups declared error codes into responses by the HTTP status ErrorCatalog assigns.
 * Shared Error and Pending schemas sit under components, with the error enum taken from
 * ErrorCatalog.all. Bearer security is declared once at the top and cleared per operation for
 * routes that do not need auth. Type mapping for parameter schemas is delegated to McpTools.
 */
package cc.sylatro.app.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * The OpenAPI 3.1 document, generated from the endpoint registry.
 */
object OpenApi {

    fun build(appVersion: String, addr: Address): JSONObject {
        // Keyed by fullPath; several methods on the same path share one path item (see the
        // get-or-create below).
        val paths = JSONObject()

        for (e in Endpoints.all) {
            // Tagging by capability groups the operations by capability in generated documentation
            // and clients.
            val op = JSONObject()
                .put("summary", e.summary)
                .put("operationId", opId(e))
                .put("tags", JSONArray().put(e.capability))

            val params = JSONArray()
            // Placeholders are read from e.path; each becomes a required string. For example,
            // "/tasks/{id}" yields one parameter named id. Only word characters match, so
            // "{task-id}" is not picked up.
            Regex("\\{(\\w+)\\}").findAll(e.path).forEach { m ->
                params.put(
                    JSONObject()
                        .put("name", m.groupValues[1])
                        .put("in", "path")
                        .put("required", true)
                        .put("schema", JSONObject().put("type", "string")),
                )
            }
            // Each query parameter keeps its own required flag, and its schema comes from
            // schema().
            for (p in e.query) {
                params.put(
                    JSONObject()
                        .put("name", p.name)
                        .put("in", "query")
                        .put("required", p.required)
                        .put("description", p.description)
                        .put("schema", schema(p)),
                )
            }
            // Idempotent routes declare the Idempotency-Key header.
            if (e.idempotent) {
                // The header is declared on every idempotent route but is marked required only
                // when idempotencyRequired is set.
                params.put(
                    JSONObject()
                        .put("name", "Idempotency-Key")
                        .put("in", "header")
                        .put("required", e.idempotencyRequired)
                        .put("description", "Any UUID; a repeat within 24 h returns the first result")
                        .put("schema", JSONObject().put("type", "string")),
                )
            }
            // The parameters key is omitted entirely when the endpoint has none, rather than
            // written as an empty array.
            if (params.length() > 0) op.put("parameters", params)

            if (e.body.isNotEmpty()) {
                val props = JSONObject()
                // schema() returns a fresh object each call, so adding the description here
                // touches no shared state.
                for (p in e.body) props.put(p.name, schema(p).put("description", p.description))
                val required = JSONArray()
                // When no body param is required this stays an empty array, and it is still
                // written into the schema.
                for (p in e.body) if (p.required) required.put(p.name)
                op.put(
                    "requestBody",
                    JSONObject().put(
                        "content",
                        JSONObject().put(
                            "application/json",
                            JSONObject().put(
                                "schema",
                                JSONObject().put("type", "object").put("properties", props).put("required", required),
                            ),
                        ),
                    ),
                )
            }

            // Success is always declared as 200, described by e.returns.
            val responses = JSONObject().put("200", JSONObject().put("description", e.returns))
            // Declared error codes grouped by HTTP status; routes without any
            // declare invalid_parameter.
            val errorCodes = e.errors.ifEmpty { listOf("invalid_parameter") }
            // distinct() keeps a repeated code from appearing twice; two codes A and B that both
            // map to 400 produce one "400" entry described as "A, B".
            for (err in errorCodes.distinct()) {
                // The status becomes a string because response keys in a JSON object are strings.
                val status = ErrorCatalog.http(err).toString()
                val existing = responses.optJSONObject(status)
                if (existing == null) {
                    responses.put(
                        status,
                        JSONObject().put("description", err).put(
                            "content",
                            JSONObject().put(
                                "application/json",
                                JSONObject().put("schema", JSONObject().put("\$ref", "#/components/schemas/Error")),
                            ),
                        ),
                    )
                } else {
                    // Codes sharing a status are listed together.
                    existing.put("description", existing.getString("description") + ", " + err)
                }
            }
            // For authenticated routes this puts a plain 401 entry, replacing any 401 entry built
            // from the declared codes above.
            if (e.auth) responses.put("401", JSONObject().put("description", "unauthorized"))
            op.put("responses", responses)
            // An empty security array overrides the document-wide bearer requirement, marking the
            // route as public.
            if (!e.auth) op.put("security", JSONArray())

            val item = paths.optJSONObject(e.fullPath) ?: JSONObject().also { paths.put(e.fullPath, it) }
            // If two specs share path and method, the later one replaces the earlier operation.
            item.put(e.method.lowercase(), op)
        }

        // The error envelope, with its codes listed from the catalog.
        val errorSchema = JSONObject()
            .put("type", "object")
            .put("required", JSONArray().put("error").put("message").put("request_id"))
            .put(
                "properties",
                JSONObject()
                    .put(
                        "error",
                        JSONObject()
                            .put("type", "string")
                            .put("enum", JSONArray(ErrorCatalog.all.map { it.code })),
                    )
                    .put("message", JSONObject().put("type", "string"))
                    .put("request_id", JSONObject().put("type", "string")),
            )

        // The pending contract.
        val pendingSchema = JSONObject()
            .put("type", "object")
            .put(
                "properties",
                JSONObject()
                    .put("pending", JSONObject().put("type", "boolean"))
                    .put(
                        "code",
                        JSONObject()
                            .put("type", "string")
                            .put("enum", JSONArray().put("consent_pending").put("job_queued")),
                    )
                    .put("id", JSONObject().put("type", "string"))
                    .put("poll_url", JSONObject().put("type", "string"))
                    .put("retry_after_s", JSONObject().put("type", "integer"))
                    .put("request_id", JSONObject().put("type", "string")),
            )

        // The single server URL is plain http on addr's host and port; components hold the bearer
        // scheme and both shared schemas.
        return JSONObject()
            .put("openapi", "3.1.0")
            .put(
                "info",
                JSONObject()
                    .put("title", "Sylatro")
                    .put("version", appVersion)
                    .put(
                        "description",
                        "The owner's phone, for their AI agents. Over Tailscale, or " +
                            "Sylatro's relay for relay agents; one key per agent; everything logged.",
                    ),
            )
            .put("servers", JSONArray().put(JSONObject().put("url", "http://${addr.host}:${addr.port}")))
            .put("security", JSONArray().put(JSONObject().put("bearer", JSONArray())))
            .put(
                "components",
                JSONObject()
                    .put("securitySchemes", JSONObject().put("bearer", JSONObject().put("type", "http").put("scheme", "bearer")))
                    .put("schemas", JSONObject().put("Error", errorSchema).put("Pending", pendingSchema)),
            )
            .put("paths", paths)
    }

    /** JSON schema for one parameter: type, enum and array items. */
    private fun schema(p: Param): JSONObject {
        // The declared type string is mapped to a JSON Schema type by McpTools.jsonType.
        val s = JSONObject().put("type", McpTools.jsonType(p.type))
        p.enum?.let { s.put("enum", JSONArray(it)) }
        // The item type of an array is chosen from the parameter's name, not from its type.
        if (p.type == "array") s.put("items", JSONObject().put("type", McpTools.arrayItemType(p.name)))
        // The combined "object|array" type is given object items in addition to whatever type
        // jsonType maps it to.
        if (p.type == "object|array") s.put("items", JSONObject().put("type", "object"))
        return s
    }

    /** Method plus capitalised path segments, e.g. `GET /tasks/{id}` → `getTasksId`. */
    private fun opId(e: EndpointSpec): String {
        // Only the first letter of each segment is uppercased and the rest is kept; for example,
        // DELETE "/notes/{id}.md" gives deleteNotesIdMd.
        val words = e.path.split('/', '.', '{', '}', '-').filter { it.isNotEmpty() }
        return e.method.lowercase() + words.joinToString("") { it.replaceFirstChar { c -> c.uppercase() } }
    }
}
