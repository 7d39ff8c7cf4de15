package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req

// Hands the request to the API server's MCP dispatcher.
internal class McpHandler(private val api: ApiServer) : suspend (Req) -> Reply {
    /**
     * Adds nothing of its own; the reply and any error come from api.mcp.handle.
     */
    override suspend fun invoke(req: Req): Reply = api.mcp.handle(req)
}
