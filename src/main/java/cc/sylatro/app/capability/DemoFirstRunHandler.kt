/*
 * Serves a first-run demo as markdown. It is built from the registered capabilities, an optional
 * bundled text asset and the calling agent's permissions.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Demos
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req

internal class DemoFirstRunHandler(private val server: ApiServer) : suspend (Req) -> Reply {
    override suspend fun invoke(req: Req): Reply {
        // If the asset is missing or unreadable, this yields null and the request still succeeds.
        val allowanceText = runCatching { server.app.assets.open("demo-first-run.md").bufferedReader().use { it.readText() } }.getOrNull()
        // With no agent, the allow check is false for every capability.
        return Reply.Text(Demos.build(req.agentName, server.app.registry.caps(), allowanceText) { req.agent?.allows(it) == true }, "text/markdown; charset=utf-8")
    }
}
