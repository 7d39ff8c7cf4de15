/*
 * Cancels an operation for the calling agent, passing an empty id when the route has none.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.Policy
import io.ktor.server.application.ApplicationCall

internal suspend fun PlatformApi.cancelOperation(agent: Policy.Agent, call: ApplicationCall): Any =
    app.platform.cancelOperation(agent.id, call.parameters["id"].orEmpty())
