/*
 * Ends the current call by sending a 405 Method Not Allowed status as the whole response.
 */
package cc.sylatro.app.platform

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.methodNotAllowed() {
    context.respond(HttpStatusCode.MethodNotAllowed)
}
