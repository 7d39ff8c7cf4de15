/*
 * Android's Health Connect service, which the Robolectric host lacks (no "healthconnect" system service, so
 * HealthConnectManager is null): a plain stand-in registered as that service, holding the owner's records as a
 * fitness app wrote them (steps, a night's sleep with its stages, heart rate), made at start relative to that time.
 * Android's own HealthConnectManager talks to it; it answers record reads (type, time range, page size, order),
 * the one call the app makes. Permissions stay the host's runtime permissions (run/owner grant). AppStart installs it.
 */
package testhost

import android.content.AttributionSource
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.SleepSessionRecord.StageType
import android.health.connect.datatypes.StepsRecord
import java.time.Instant
import java.util.UUID
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

object HostHealth {
    /** The app that wrote the owner's records. */
    private const val SOURCE = "com.google.android.apps.fitness"

    /** Registers the service with the owner's records of the last day, as of now. */
    fun install() = ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java,
        ReflectionHelpers.createDelegatingProxy(IHealthConnectService::class.java, Service(records(Instant.now()))))

    /** The service's side of the calls the app makes; Android's other calls answer nothing. */
    class Service(private val records: List<IntervalRecord>) {
        /** The records of [request]'s type that overlap its time range, in its order by start, at most a page. */
        fun readRecords(source: AttributionSource, request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
            val found = records.filter {
                it.recordType == request.recordType &&
                    it.startTime.toEpochMilli() < request.endTime && it.endTime.toEpochMilli() > request.startTime
            }.sortedBy { it.startTime }.let { if (request.isAscending) it else it.reversed() }
            callback.onResult(ReadRecordsResponseParcel(RecordsParcel(found.take(request.pageSize).map { it.toRecordInternal() }), -1))
        }
    }

    private fun records(now: Instant): List<IntervalRecord> {
        fun at(hoursAgo: Double) = now.minusSeconds((hoursAgo * 3600).toLong())
        fun meta() = Metadata.Builder().setId(UUID.randomUUID().toString())
            .setDataOrigin(DataOrigin.Builder().setPackageName(SOURCE).build()).build()
        val night = listOf(
            SleepSessionRecord.Stage(at(17.0), at(15.5), StageType.STAGE_TYPE_SLEEPING_LIGHT),
            SleepSessionRecord.Stage(at(15.5), at(14.0), StageType.STAGE_TYPE_SLEEPING_DEEP),
            SleepSessionRecord.Stage(at(14.0), at(12.0), StageType.STAGE_TYPE_SLEEPING_REM),
            SleepSessionRecord.Stage(at(12.0), at(10.0), StageType.STAGE_TYPE_SLEEPING_LIGHT),
        )
        return listOf(
            SleepSessionRecord.Builder(meta(), at(17.0), at(10.0)).setTitle("Night").setStages(night).build(),
            StepsRecord.Builder(meta(), at(9.0), at(8.0), 2_140).build(),
            StepsRecord.Builder(meta(), at(5.0), at(4.0), 3_615).build(),
            StepsRecord.Builder(meta(), at(1.0), at(0.5), 1_057).build(),
            HeartRateRecord.Builder(meta(), at(1.0), at(0.9),
                listOf(72L, 88L, 95L).mapIndexed { i, bpm -> HeartRateRecord.HeartRateSample(bpm, at(1.0 - i * 0.03)) }).build(),
        )
    }
}
