package cc.sylatro.app.api

import cc.sylatro.app.capability.address
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.core.Agent
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import org.json.JSONArray
import org.json.JSONObject

/**
 * The MCP endpoint: JSON-RPC 2.0 over HTTP, stateless.
 *
 * Every message is a single POST; there is no session and no server stream.
 * Tool calls are handed to [ApiServer.dispatch] in-process, so every tool gets
 * the ordinary error contract and the real agent.
 *
 * tools/list and tools/call both filter by the agent's powers, so a tool the
 * agent may not use is reported as unknown rather than forbidden. A disabled
 * capability is flagged in tools/list; calls go through the ordinary dispatch.
 */
internal class McpDispatch(private val api: ApiServer) {

    suspend fun handle(r: Req): Reply {
        // A browser can be made to POST JSON to any localhost port you
        // name, so a page you visit could otherwise call every tool with
        // the right token. A native MCP client sends no Origin, so this
        // costs it nothing.
        val origin = r.header("Origin")
        // A blank Origin counts as absent; any other value is refused, whatever its host.
        if (!origin.isNullOrBlank()) throw ErrorCatalog.error(
            "forbidden", "Browser pages may not call /v1/mcp.",
            mapOf("reason" to "origin")
        )
        // Needs an authenticated agent; the !! throws if none is set.
        val agent = r.agent!!
        val message = McpProtocol.parse(r.body)

        return when (message) {
            // Tag the method on every rpc, not only tools/call.
            is McpProtocol.Message.Invalid -> {
                r.params.put("rpc", "invalid")
                rpc(McpProtocol.error(message.id, message.code, message.message))
            }
            is McpProtocol.Message.Notification -> {
                // Client-chosen method names are cut to 60 characters before they reach the log.
                r.params.put("rpc", message.method.take(60))
                // Name the notification in the log message.
                r.message = "${agent.name}: MCP ${message.method.take(60)}"
                // A notification has no id to answer, so it gets an empty 202 and never a JSON-RPC
                // body.
                Reply.Text("", "application/json", 202)
            }
            is McpProtocol.Message.Request -> {
                r.params.put("rpc", message.method.take(60))
                r.message = "${agent.name}: MCP ${message.method.take(60)}"
                rpc(request(r, message))
            }
        }
    }

    private suspend fun request(r: Req, m: McpProtocol.Message.Request): JSONObject {
        // Re-read the agent from the registry so powers and scope changed since the request began
        // apply here, falling back to the request's agent if it is no longer listed.
        val agent = api.app.agents.get(r.agent!!.id) ?: r.agent
        return when (m.method) {
            "initialize" -> McpProtocol.result(
                m.id,
                McpProtocol.initializeResult(
                    m.params.optString("protocolVersion").ifEmpty { null },
                    appVersion(api.app),
                    agent.name
                )
            )

            "ping" -> McpProtocol.result(m.id, JSONObject())

            "tools/list" -> {
                // Filtered by the agent's powers and computed per request.
                val tools = JSONArray()
                for (spec in visible(agent)) {
                    // An agent scoped below a capability holds a power for
                    // it but can never use it, so the catalog would
                    // advertise a tool that always fails. Leave it out.
                    if (!agent.allows(spec.capability)) continue
                    val cap = api.app.registry.byId(spec.capability)
                    // A disabled capability is still listed, only flagged; calling it goes through
                    // the ordinary dispatch.
                    tools.put(McpTools.tool(spec, cap != null && !cap.enabled))
                }
                McpProtocol.result(m.id, JSONObject().put("tools", tools))
            }

            "tools/call" -> {
                val name = m.params.optString("name")
                // A tool whose power the agent lacks gets the same -32602 as a name that does not
                // exist.
                val spec = McpTools.byName(name)?.takeIf { it in visible(agent) }
                    ?: return McpProtocol.error(
                        m.id, McpProtocol.INVALID_PARAMS,
                        "Unknown tool \"${name.take(60)}\". Call tools/list."
                    )
                // The name matched a known tool above, so it is logged untruncated.
                r.params.put("tool", name)
                r.message = "${agent.name}: MCP tools/call $name"

                val args = m.params.opt("arguments").let {
                    when {
                        // A missing or JSON-null arguments field means no arguments; an array or
                        // scalar is rejected below.
                        it == null || it == JSONObject.NULL -> JSONObject()
                        it is JSONObject -> it
                        else -> return McpProtocol.error(
                            m.id, McpProtocol.INVALID_PARAMS, "arguments must be an object."
                        )
                    }
                }
                val p = try {
                    McpTools.route(spec, args)
                } catch (e: McpTools.ArgError) {
                    // A tool-level failure is a successful JSON-RPC call
                    // whose result carries the error, not a protocol error.
                    // We reuse the ordinary error body rather than inventing
                    // a second format an agent has to learn.
                    val error = ErrorCatalog.error(
                        "invalid_parameter", e.message ?: "Bad arguments."
                    )
                    // The status from the error catalog travels inside the tool result, not as the
                    // HTTP status of the reply.
                    return McpProtocol.result(
                        m.id,
                        McpTools.result(
                            error.http, "application/json",
                            error.toJson(r.requestId).toString().toByteArray()
                        )
                    )
                }
                val out = api.dispatch(spec, agent, r.source, p.queries, p.pathParams, p.body, p.idempotencyKey)
                McpProtocol.result(
                    m.id,
                    McpTools.result(out.status, out.contentType, out.bytes, out.headers, McpTools.downloadUri(address(api.app).baseUrl, spec, p.pathParams, p.queries))
                )
            }

            else -> McpProtocol.error(
                m.id, McpProtocol.METHOD_NOT_FOUND,
                "Method not found: ${m.method.take(60)}"
            )
        }
    }

    /**
     * A spec with no power is visible to every agent.
     */
    private fun visible(agent: Agent): List<EndpointSpec> =
        McpTools.specs.filter { spec -> spec.power?.let { power -> agent.has(power) } ?: true }

    private fun rpc(o: JSONObject): Reply.Text = Reply.Text(o.toString(), "application/json")

    fun installExtras(route: Route) {
        // Both GET and DELETE get 405 with Allow: POST.
        for (method in listOf(HttpMethod.Get, HttpMethod.Delete)) {
            route.route(Endpoints.MCP.path, method) {
                handle {
                    // We have no server-initiated stream and no session to
                    // close, so a client that comes looking for either is
                    // told so rather than hitting the catch-all.
                    call.response.header("Allow", "POST")
                    call.respond(HttpStatusCode.MethodNotAllowed)
                }
            }
        }
    }
}
