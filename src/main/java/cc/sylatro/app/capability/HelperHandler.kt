package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req

/** Serves the bundled helper script as a file download. */
internal class HelperHandler(private val server: ApiServer) {
    suspend operator fun invoke(request: Req): Reply {
        // The whole script is read into memory, and use closes the asset stream before replying.
        val bytes = server.app.assets.open("sylatro-helper.py").use { it.readBytes() }
        // The attachment disposition makes clients save the script as "sylatro" instead of
        // displaying it.
        return Reply.Bytes(
            bytes = bytes,
            contentType = "text/x-python; charset=utf-8",
            headers = mapOf(
                "Content-Disposition" to "attachment; filename=\"sylatro\"",
            ),
        )
    }
}
