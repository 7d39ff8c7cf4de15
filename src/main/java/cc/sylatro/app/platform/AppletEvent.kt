/*
 * Forwards an applet event request to the platform as an "applet.event" mutation, passing the
 * call's body and key plus the agent's id and hash.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import org.json.JSONObject

internal suspend fun PlatformApi.appletEvent(call: PipelineContext<Unit, ApplicationCall>, agent: Policy.Agent): JSONObject =
    app.platform.mutate(agent.id, "applet.event", body(call.context), key(call.context), agent.hash)
