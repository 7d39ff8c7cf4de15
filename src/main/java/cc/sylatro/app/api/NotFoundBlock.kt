/*
 * Ktor route handler that sends every call it receives to the server's not-found response.
 */
package cc.sylatro.app.api

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal class NotFoundBlock(
    private val server: ApiServer,
) {
    suspend operator fun invoke(
        context: PipelineContext<Unit, ApplicationCall>,
        unit: Unit,
    ) {
        server.notFound(context.context)
    }
}
