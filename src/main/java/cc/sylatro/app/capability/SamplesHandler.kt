/*
 * Returns bundled sample JSON, narrowed by the id and kind query parameters.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.api.Samples

internal class SamplesHandler(private val server: ApiServer) : suspend (Req) -> Reply {
    override suspend fun invoke(req: Req): Reply {
        // Any failure to open or read the asset becomes a not_found error, not an empty reply.
        val samplesText = runCatching { server.app.assets.open("samples.json").bufferedReader().use { it.readText() } }.getOrNull()
            ?: throw ErrorCatalog.error("not_found", "This build has no samples; see https://docs.example/samples/samples.json.")
        // Samples.select receives the raw query values.
        return Reply.Json(Samples.select(samplesText, req.query("id"), req.query("kind")))
    }
}
