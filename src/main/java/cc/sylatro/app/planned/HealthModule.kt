package cc.sylatro.app.planned

import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.os.Build
import android.os.OutcomeReceiver
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.granted
import cc.sylatro.app.capability.isoAt
import io.ktor.server.routing.Route
import java.time.Instant
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only Health Connect source records: steps, sleep sessions or heart rate, at most 100.
 * GET /v1/health/records?type=&since=&until=.
 */
class HealthModule(app: BridgeApp) : Capability(app) {
    override val id = "health_connect"
    override val titleRes = R.string.cap_health
    override val descriptionRes = R.string.cap_health_desc
    override val group = "private context"
    override val switchKey = "health_connect"
    override val endpoints = listOf(PlannedEndpoints.HEALTH_DATA)

    /** The Health Connect read permission of each record type. */
    private val permission = mapOf(
        "steps" to "android.permission.health.READ_STEPS",
        "sleep" to "android.permission.health.READ_SLEEP",
        "heart_rate" to "android.permission.health.READ_HEART_RATE",
    )

    /** Health Connect is part of Android from 14 on; usable once any of the three reads is allowed. */
    override fun blockedReason(): String? = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "android_version"
        permission.values.none { app.granted(it) } -> "permission:READ_STEPS"
        else -> null
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.HEALTH_DATA) {
                requireUsable()
                val type = query("type") ?: "steps"
                val needed = permission[type]
                    ?: throw ErrorCatalog.error("invalid_parameter", "type must be steps, sleep or heart_rate.")
                if (!app.granted(needed)) throw ErrorCatalog.error("permission_denied",
                    "Sylatro may not read $type from Health Connect. The owner can allow it in Device tools.",
                    mapOf("permission" to needed))
                // Without bounds, the last 24 hours up to now.
                val until = UsageModule.time(query("until"), System.currentTimeMillis())
                val since = UsageModule.time(query("since"), until - 24L * 60 * 60 * 1000)
                if (since >= until) throw ErrorCatalog.error("invalid_parameter", "since must precede until.")
                val records = when (type) {
                    "steps" -> read(StepsRecord::class.java, since, until).map {
                        entry(it, it.startTime, it.endTime).put("count", it.count)
                    }
                    "sleep" -> read(SleepSessionRecord::class.java, since, until).map { s ->
                        entry(s, s.startTime, s.endTime).put("title", s.title?.toString() ?: JSONObject.NULL)
                            .put("stages", JSONArray(s.stages.map {
                                JSONObject().put("start", it.startTime.toString()).put("end", it.endTime.toString())
                                    .put("stage", it.type)
                            }))
                    }
                    else -> read(HeartRateRecord::class.java, since, until).map { h ->
                        entry(h, h.startTime, h.endTime).put("samples", JSONArray(h.samples.map {
                            JSONObject().put("time", it.time.toString()).put("bpm", it.beatsPerMinute)
                        }))
                    }
                }
                Reply.Json(JSONObject().put("type", type)
                    .put("since", isoAt(since)).put("until", isoAt(until))
                    .put("records", JSONArray(records)))
            }
        }
    }

    /** The fields every record shares: its id, span and the app that wrote it. */
    private fun entry(record: Record, start: Instant, end: Instant): JSONObject = JSONObject()
        .put("id", record.metadata.id)
        .put("start", start.toString()).put("end", end.toString())
        .put("source", record.metadata.dataOrigin.packageName ?: JSONObject.NULL)

    /** Up to 100 records of [type] in the range, oldest first. */
    private suspend fun <T : Record> read(type: Class<T>, since: Long, until: Long): List<T> {
        val manager = app.getSystemService(HealthConnectManager::class.java)
            ?: throw ErrorCatalog.error("not_supported", "Health Connect is not available on this phone.")
        val request = ReadRecordsRequestUsingFilters.Builder(type)
            .setTimeRangeFilter(TimeInstantRangeFilter.Builder()
                .setStartTime(Instant.ofEpochMilli(since)).setEndTime(Instant.ofEpochMilli(until)).build())
            .setPageSize(100)
            .build()
        return suspendCancellableCoroutine { cont ->
            manager.readRecords(request, app.mainExecutor,
                object : OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> {
                    override fun onResult(result: ReadRecordsResponse<T>) { cont.resume(result.records) }
                    override fun onError(error: HealthConnectException) {
                        cont.resumeWithException(ErrorCatalog.error("service_start_blocked",
                            "Health Connect refused the read: ${error.message}"))
                    }
                })
        }
    }
}
