/*
 * Calls the endpoint block with the request; this is the work that the guard watches.
 */
package cc.sylatro.app.api

internal class GuardedWork(
    private val block: suspend (Req) -> Reply,
    private val req: Req,
) {
    suspend fun run(): Reply = block(req)
}
