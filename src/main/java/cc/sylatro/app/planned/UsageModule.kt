package cc.sylatro.app.planned

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.isoAt
import io.ktor.server.routing.Route
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/** App foreground time from Android's usage buckets, at most seven days. GET /v1/usage?since=&until=. */
class UsageModule(app: BridgeApp) : Capability(app) {
    override val id = "usage"
    override val titleRes = R.string.cap_usage
    override val descriptionRes = R.string.cap_usage_desc
    override val group = "private context"
    override val switchKey = "usage"
    override val endpoints = listOf(PlannedEndpoints.USAGE)

    override fun blockedReason(): String? = if (usageAllowed(app)) null else "usage_access_off"

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.USAGE) {
                requireUsable()
                val now = System.currentTimeMillis()
                // Without bounds, the last 24 hours up to now.
                val until = time(query("until"), now)
                val since = time(query("since"), until - DAY)
                if (since >= until) throw ErrorCatalog.error("invalid_parameter", "since must precede until.")
                if (until - since > 7 * DAY) throw ErrorCatalog.error("invalid_parameter", "The range may span at most seven days.")
                val stats = app.getSystemService(UsageStatsManager::class.java)
                    .queryAndAggregateUsageStats(since, until)
                val items = stats.values.filter { it.totalTimeInForeground > 0 }
                    .sortedByDescending { it.totalTimeInForeground }
                    .map {
                        JSONObject().put("package", it.packageName)
                            .put("foreground_ms", it.totalTimeInForeground)
                            .put("last_used_at", if (it.lastTimeUsed > 0) isoAt(it.lastTimeUsed) else JSONObject.NULL)
                    }
                Reply.Json(JSONObject()
                    .put("since", isoAt(since)).put("until", isoAt(until))
                    .put("items", JSONArray(items))
                    .put("note", "Android usage buckets; times near the range edges are approximate"))
            }
        }
    }

    companion object {
        private const val DAY = 24L * 60 * 60 * 1000

        /** Whether the owner gave Sylatro usage access (App op, or its default mode with the permission). */
        fun usageAllowed(ctx: Context): Boolean {
            val ops = ctx.getSystemService(AppOpsManager::class.java)
            val mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
            return UsageAccessRule.allowed(mode,
                ctx.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED)
        }

        /** An ISO-8601 time as epoch milliseconds; [default] when absent, invalid_parameter when unreadable. */
        fun time(iso: String?, default: Long): Long {
            if (iso == null) return default
            return runCatching { Instant.parse(iso).toEpochMilli() }
                .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
                .getOrElse { throw ErrorCatalog.error("invalid_parameter", "Times must be ISO-8601, such as 2025-01-31T08:00:00Z.") }
        }
    }
}
