/*
 * Writes the reply to the stream; a reply that is not a Stream fails the cast.
 */
package cc.sylatro.app.api

import java.io.OutputStream

internal class ReplyStreamWriter(
    private val reply: Reply,
    private val stream: OutputStream,
) {
    fun write() {
        (reply as Reply.Stream).write(stream)
    }
}
