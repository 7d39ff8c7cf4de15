package cc.sylatro.app

import java.io.File
import org.json.JSONObject

/**
 * The platform's audit trail: one JSON record per line in a private file, each stamped with the
 * time it was written. The file keeps its newest records when it grows past [MAX_BYTES].
 */
class PlatformAudit(app: BridgeApp) {

    private val file = File(app.filesDir, "platform_audit.jsonl")

    /** Appends [record] with an `at` time (epoch ms) unless it carries one. */
    @Synchronized
    fun append(record: JSONObject) {
        if (!record.has("at")) record.put("at", System.currentTimeMillis())
        file.appendText(record.toString() + "\n")
        if (file.length() > MAX_BYTES) {
            // Keep the newer half, whole lines only.
            val lines = file.readLines()
            file.writeText(lines.drop(lines.size / 2).joinToString("") { it + "\n" })
        }
    }

    companion object {
        const val MAX_BYTES = 1024 * 1024L
    }
}
