package cc.sylatro.app.api

import cc.sylatro.app.core.Agent

import io.ktor.server.application.ApplicationCall

import java.io.File

import org.json.JSONObject

/**
 * One request, as handlers see it: input (query, path, body, headers, the body temp
 * file), identity (agent, request_id, source), and outputs set by handlers
 * ([data], [message], [bytesOut]).
 */
class Req(
    val spec: EndpointSpec,
    val agent: Agent?,
    val requestId: String,
    val source: String,
    val body: JSONObject,
    private var rawFile: File?,
    val queries: Map<String, String>,
    val pathParams: Map<String, String>,
    private val headers: (String) -> String?,
) {
    /** Builds the request inputs from a Ktor call. */
    constructor(
        call: ApplicationCall,
        spec: EndpointSpec,
        agent: Agent?,
        requestId: String,
        source: String,
        body: JSONObject,
        rawFile: File? = null,
    ) : this(spec, agent, requestId, source, body, rawFile,
        queries = call.request.queryParameters.entries().associate { it.key to (it.value.firstOrNull() ?: "") },
        pathParams = call.parameters.names().associateWith { call.parameters[it] ?: "" },
        headers = { name -> call.request.headers[name] },
    )

    val params = JSONObject()

    /**
     * Output set by handlers; null until a handler sets it.
     */
    var data: JSONObject? = null

    var message: String? = null

    /** Bytes delivered this request. */
    var bytesOut: Long = 0

    /** Whether the request arrived via MCP. */
    var viaMcp: Boolean = false

    /** Hands over the body temp file; later calls return null. */
    fun takeRawFile(): File? = rawFile.also { rawFile = null }

    /**
     * Checks without taking; leftoverRawFile still exposes a file that no handler took.
     */
    fun hasRawFile(): Boolean = rawFile != null

    /** The body temp file if nobody has taken it. */
    internal fun leftoverRawFile(): File? = rawFile

    /**
     * From the call constructor, a repeated query parameter keeps only its first value, and one
     * with no value gives "" rather than null.
     */
    fun query(name: String): String? = queries[name]

    /**
     * From the call constructor, a listed path parameter with no value maps to "".
     */
    fun path(name: String): String? = pathParams[name]

    /**
     * Looked up on each call rather than copied, so names follow Ktor's header lookup.
     */
    fun header(name: String): String? = headers(name)

    /** Schema-field resolution for actions: query string wins, then body (top-level). */
    fun arg(name: String): Any? = queries[name] ?: body.opt(name)

    /** Agent name, or "agent" when there is none. */
    val agentName: String get() = agent?.name ?: "agent"
}
