/*
 * Forwards an application event to the platform as an "application.event" mutation for the agent,
 * using the body and key taken from the call.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import org.json.JSONObject

internal suspend fun PlatformApi.applicationEvent(call: PipelineContext<Unit, ApplicationCall>, agent: Policy.Agent): JSONObject =
    app.platform.mutate(agent.id, "application.event", body(call.context), key(call.context), agent.hash)
