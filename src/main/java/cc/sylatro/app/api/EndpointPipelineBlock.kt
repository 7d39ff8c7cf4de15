/*
 * Adapts a Ktor route handler into a call to the server's pipeline, passing along the endpoint
 * spec, the optional admission check and the endpoint block.
 */
package cc.sylatro.app.api

import cc.sylatro.app.core.Agent
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal class EndpointPipelineBlock(
    private val server: ApiServer,
    private val spec: EndpointSpec,
    private val admit: (suspend (Map<String, String>, Agent) -> Unit)?,
    private val block: suspend (Req) -> Reply,
) {
    suspend operator fun invoke(
        context: PipelineContext<Unit, ApplicationCall>,
        unit: Unit,
    ) {
        // context.context is the ApplicationCall; the Unit subject is not used.
        server.pipeline(context.context, spec, admit, block)
    }
}
