/*
 * Writes a streaming reply on the IO dispatcher, which keeps blocking output off the calling
 * coroutine's thread.
 */
package cc.sylatro.app.api

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReplyStreamResponder(
    private val reply: Reply,
) {
    suspend fun respond(stream: OutputStream) {
        withContext(Dispatchers.IO) {
            ReplyStreamWriter(reply, stream).write()
        }
    }
}
