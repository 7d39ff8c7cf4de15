/*
 * Stand-in for io.github.muntashirakon.adb.AdbStream from libadb-android (not served by Maven Central): one ADB
 * stream (shell:, exec:, ...) over an [AbsAdbConnectionManager] connection. Only what adb/AdbClient uses: its input
 * and output as Java streams, and close().
 */
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One open stream; data the daemon writes arrives through [received], ours leaves through [connection]. */
class AdbStream internal constructor(
    private val connection: AdbConnection,
    internal val localId: Int,
) : Closeable {
    @Volatile internal var remoteId = 0
    @Volatile var isClosed = false
        private set
    private val incoming = LinkedBlockingQueue<ByteArray>()
    private val writeReady = Object()
    @Volatile private var canWrite = false

    /** A WRTE from the daemon. */
    internal fun received(data: ByteArray) { incoming.put(data) }

    /** The daemon's OKAY: the next write may go. */
    internal fun ready() = synchronized(writeReady) { canWrite = true; writeReady.notifyAll() }

    /** The daemon closed the stream, or the connection ended. */
    internal fun closedByPeer() {
        isClosed = true
        incoming.put(ByteArray(0))
        synchronized(writeReady) { writeReady.notifyAll() }
    }

    fun openInputStream(): InputStream = object : InputStream() {
        private var chunk = ByteArray(0)
        private var at = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (at >= chunk.size) {
                if (isClosed && incoming.isEmpty()) return -1
                val next = incoming.poll(250, TimeUnit.MILLISECONDS) ?: continue
                // The empty chunk is the end-of-stream mark.
                if (next.isEmpty()) { if (isClosed) return -1 else continue }
                chunk = next; at = 0
            }
            val n = minOf(len, chunk.size - at)
            System.arraycopy(chunk, at, b, off, n)
            at += n
            return n
        }

        override fun close() = this@AdbStream.close()
    }

    fun openOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            while (at < off + len) {
                val n = minOf(off + len - at, connection.maxData)
                synchronized(writeReady) {
                    // Flow control: one WRTE in flight, sent after the daemon's OKAY.
                    while (!canWrite && !isClosed) writeReady.wait(250)
                    if (isClosed) throw IOException("Stream closed")
                    canWrite = false
                }
                connection.send(AdbConnection.A_WRTE, localId, remoteId, b.copyOfRange(at, at + n))
                at += n
            }
        }

        override fun close() = this@AdbStream.close()
    }

    override fun close() {
        if (isClosed) return
        isClosed = true
        runCatching { connection.send(AdbConnection.A_CLSE, localId, remoteId, ByteArray(0)) }
        connection.forget(this)
        closedByPeer()
    }
}
