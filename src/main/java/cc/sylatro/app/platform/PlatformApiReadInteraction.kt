/*
 * Reads one interaction for the calling agent by adding the route id to the query object before
 * the platform read.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import io.ktor.server.application.ApplicationCall

internal suspend fun PlatformApi.readInteraction(agent: Policy.Agent, call: ApplicationCall): Any =
    app.platform.read(agent.id, "interaction.get", query(call).put("id", call.parameters["id"]))
