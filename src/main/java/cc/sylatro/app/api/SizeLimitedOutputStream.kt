/*
 * Collects output in memory and rejects any write that would take it past the limit, throwing a
 * payload_too_large error.
 */
package cc.sylatro.app.api

import java.io.ByteArrayOutputStream

// In-memory buffer that refuses to grow beyond 8 MiB.
internal class SizeLimitedOutputStream : ByteArrayOutputStream() {
    override fun write(b: ByteArray, off: Int, len: Int) {
        // 8_388_608 is 8 × 1024 × 1024. With 8,388,600 bytes already buffered, a 9-byte write is
        // rejected whole, but an 8-byte write is allowed.
        if (count + len > 8_388_608) {
            throw ErrorCatalog.error(
                "payload_too_large",
                "MCP/relay export exceeds 8 MiB. Use direct HTTP streaming, or /v1/log pages with next_cursor.",
            )
        }
        super.write(b, off, len)
    }
}
