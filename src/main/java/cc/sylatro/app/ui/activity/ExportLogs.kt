package cc.sylatro.app.ui.activity

import android.content.ContentResolver
import android.net.Uri
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.LogModule
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.log.LogQuery
import com.google.android.material.snackbar.Snackbar
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the log entries matching [query] to [uri] as CSV or JSON lines, records the
 * export in the log and reports the outcome in a snackbar.
 */
internal suspend fun exportLogs(
    app: BridgeApp,
    fragment: ActivityFragment,
    resolver: ContentResolver,
    uri: Uri,
    format: String,
    query: LogQuery,
) {
    val n = withContext(Dispatchers.IO) {
        // Any failure, including a missing stream, becomes null. That shows the failure snackbar
        // and writes no audit entry.
        runCatching {
            var count = 0
            // Entries are streamed to the writer one by one.
            (resolver.openOutputStream(uri) ?: error("no stream")).bufferedWriter().use { w ->
                if (format == "csv") w.appendLine(LogModule.CSV_HEADER)
                app.log.forEach(query) { e ->
                    val withAgent = e.toJson(::isoAt, e.agentId?.let { id -> app.agents[id]?.name } ?: e.agent)
                    w.appendLine(if (format == "csv") LogModule.csv(withAgent) else withAgent.toString())
                    count++
                }
            }
            // Counts entry rows only; the CSV header is excluded.
            count
        }.getOrNull()
    }
    // Recorded even for 0 entries, and whether or not the view still exists.
    if (n != null) app.log.system("audit", "setting", "You exported $n log entries")
    fragment.binding?.root?.let { root ->
        if (n != null) Snackbar.make(root, fragment.getString(R.string.activity_export_done, NumberFormat.getIntegerInstance().format(n)), Snackbar.LENGTH_SHORT).show()
        else Snackbar.make(root, R.string.activity_export_failed, Snackbar.LENGTH_LONG).show()
    }
}
