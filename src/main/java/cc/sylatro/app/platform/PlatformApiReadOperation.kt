/*
 * Reads one operation for the calling agent, sending only the route id; org.json drops a null id,
 * leaving the object empty.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import io.ktor.server.application.ApplicationCall
import org.json.JSONObject

internal suspend fun PlatformApi.readOperation(agent: Policy.Agent, call: ApplicationCall): Any =
    app.platform.read(agent.id, "operation.get", JSONObject().put("id", call.parameters["id"]))
