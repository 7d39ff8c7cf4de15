package cc.sylatro.app.relay

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.McpProtocol
import cc.sylatro.app.api.McpTools
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Runs one relay job's request on the phone: a REST call (`{method, path, query, body}`) goes to
 * the local route it names, an MCP message (`{mcp: <JSON-RPC request>}`) to the tool it names,
 * both through [ApiServer.dispatch] as the grant's agent, and only where the grant's `routes`
 * ("METHOD /v1/path") or `tools` (tool names) allow it; "*" allows everything the agent may use.
 */
class RelayDispatcher(private val app: BridgeApp, private val api: ApiServer) {

    /** The job's answer: `{status, body}` for a REST call, `{status, mcp}` for an MCP message. */
    suspend fun dispatch(grant: JSONObject, request: JSONObject, deadline: Long, created: Long, job: JSONObject): JSONObject {
        val agent = app.agents.get(grant.getString("id"))
            ?: throw ApiError(403, "agent_revoked", "No such relay grant")
        val source = "relay:${grant.optString("mode")}"
        val via = "relay"
        request.optJSONObject("mcp")?.let { return mcp(grant, agent, source, via, it) }
        val method = request.optString("method", "GET").uppercase()
        val path = request.optString("path").substringBefore('?').let { if (it.startsWith("/v1/")) it else "/v1/" + it.trimStart('/') }
        val (spec, pathParams) = match(method, path)
            ?: return reply(404, JSONObject().put("error", "not_found").put("message", "No endpoint $method $path."))
        if (!allowed(grant.optJSONArray("routes"), "${spec.method} ${spec.fullPath}"))
            return reply(403, JSONObject().put("error", "permission_denied").put("message", "This relay grant doesn't include ${spec.method} ${spec.fullPath}."))
        val queries = request.optJSONObject("query")?.let { q -> q.keys().asSequence().associateWith { q.get(it).toString() } }.orEmpty()
        val outcome = api.dispatch(spec, agent, source, queries, pathParams, request.optJSONObject("body") ?: JSONObject(),
            request.optString("idempotency_key").ifEmpty { null }, via = via)
        val contentType = outcome.contentType.substringBefore(';').trim()
        val result = JSONObject().put("status", outcome.status).put("request_id", job.optString("id"))
            .put("deadline", deadline).put("created_at", created)
        return if (contentType == "application/json" || contentType.startsWith("text/")) {
            val text = String(outcome.bytes, Charsets.UTF_8)
            val body = runCatching { JSONTokener(text).nextValue() }.getOrNull()
            result.put("body", body as? JSONObject ?: JSONObject().put("text", text))
        } else {
            // Media travels as base64 with its type, like a raw reply's headers.
            result.put("body", JSONObject().put("content_type", contentType)
                .put("data_base64", Base64.encodeToString(outcome.bytes, Base64.NO_WRAP))
                .put("headers", JSONObject(outcome.headers)))
        }
    }

    /** Answers an MCP message: the tool list and tool calls the grant allows. */
    private suspend fun mcp(grant: JSONObject, agent: cc.sylatro.app.core.Agent, source: String, via: String, rpc: JSONObject): JSONObject {
        val tools = grant.optJSONArray("tools")
        val message = McpProtocol.parse(rpc)
        if (message !is McpProtocol.Message.Request) return JSONObject().put("status", 202)
        val out = when (message.method) {
            "ping" -> McpProtocol.result(message.id, JSONObject())
            "tools/list" -> McpProtocol.result(message.id, JSONObject().put("tools", JSONArray(
                McpTools.specs.filter { agent.allows(it.capability) && allowed(tools, McpTools.name(it)) }
                    .map { McpTools.tool(it) })))
            "tools/call" -> {
                val name = message.params.optString("name")
                val spec = McpTools.byName(name)?.takeIf { allowed(tools, name) }
                if (spec == null) {
                    McpProtocol.error(message.id, McpProtocol.INVALID_PARAMS, "Unknown tool \"${name.take(60)}\". Call tools/list.")
                } else try {
                    val routed = McpTools.route(spec, message.params.optJSONObject("arguments") ?: JSONObject())
                    val outcome = api.dispatch(spec, agent, source, routed.queries, routed.pathParams, routed.body,
                        routed.idempotencyKey, via = via)
                    McpProtocol.result(message.id, McpTools.result(outcome.status, outcome.contentType, outcome.bytes, outcome.headers))
                } catch (e: McpTools.ArgError) {
                    McpProtocol.error(message.id, McpProtocol.INVALID_PARAMS, e.message ?: "Bad arguments.")
                }
            }
            else -> McpProtocol.error(message.id, McpProtocol.METHOD_NOT_FOUND, "Method not found: ${message.method.take(60)}")
        }
        return JSONObject().put("status", 200).put("mcp", out)
    }

    private fun reply(status: Int, body: JSONObject) = JSONObject().put("status", status).put("body", body)

    /** Whether [granted] (the grant's list) holds [name] or "*". */
    private fun allowed(granted: JSONArray?, name: String): Boolean =
        granted != null && (0 until granted.length()).any { granted.optString(it).let { g -> g == "*" || g == name } }

    /** The installed endpoint for [method] and [path], with the values of its `{name}` parts. */
    private fun match(method: String, path: String): Pair<EndpointSpec, Map<String, String>>? {
        val segments = path.split('/')
        for (spec in app.registry.modules.flatMap { it.endpoints }) {
            if (spec.method != method) continue
            val pattern = spec.fullPath.split('/')
            if (pattern.size != segments.size) continue
            val params = LinkedHashMap<String, String>()
            val matches = pattern.indices.all { i ->
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    params[pattern[i].trim('{', '}')] = segments[i]; segments[i].isNotEmpty()
                } else pattern[i] == segments[i]
            }
            if (matches) return spec to params
        }
        return null
    }
}
