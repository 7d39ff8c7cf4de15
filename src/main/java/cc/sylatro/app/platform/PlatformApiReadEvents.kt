/*
 * Reads events for the calling agent, passing along the query object built from the request.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import io.ktor.server.application.ApplicationCall

internal suspend fun PlatformApi.readEvents(agent: Policy.Agent, call: ApplicationCall): Any =
    app.platform.read(agent.id, "events", query(call))
