/*
 * Runs a named tool for an agent, checking reads first: reads go to platform read, mutations go to
 * platform mutate with the call's key, and anything else gets a 404.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import cc.sylatro.app.api.ApiError
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import org.json.JSONObject

internal suspend fun PlatformApi.toolCall(call: PipelineContext<Unit, ApplicationCall>, audit: JSONObject, agent: Policy.Agent): JSONObject {
    val body = body(call.context)
    body.only("tool", "arguments")
    val tool = body.text("tool", 64)
    // Missing or non-object arguments become an empty object.
    val args = body.optJSONObject("arguments") ?: JSONObject()
    // Set before dispatch, so the tool is recorded even when it turns out unknown.
    audit.put("tool", tool)
    if (tool in Commands.reads) return app.platform.read(agent.id, tool, args, agent.hash)
    if (tool in Commands.mutations) return app.platform.mutate(agent.id, tool, args, key(call.context), agent.hash)
    throw ApiError(404, "unknown_tool", "Unknown tool")
}
