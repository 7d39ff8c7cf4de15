package cc.sylatro.app.capability

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Reads the phone's position through Android's LocationManager: permission level, the system toggle, a fresh fix or
 *  the last known one. */
class LocationReader(private val ctx: Context) {

    private val lm get() = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** "precise" with fine location, "approximate" with only coarse, null with neither. */
    fun precision(): String? = when {
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) -> "precise"
        granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) -> "approximate"
        else -> null
    }

    /** Whether Android's Location setting is on. */
    fun enabled(): Boolean = runCatching { lm.isLocationEnabled }.getOrDefault(false)

    /** The newest last-known fix over all providers, or null. */
    @SuppressLint("MissingPermission")
    fun lastKnown(): Location? {
        if (precision() == null) return null
        return lm.getProviders(true)
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /**
     * One new fix: GPS for [highAccuracy] (network when GPS is off), else network (GPS when it is the only one),
     * waiting at most [timeoutMs]. Null when none arrives in time or no provider is on.
     */
    @SuppressLint("MissingPermission")
    suspend fun fresh(highAccuracy: Boolean, timeoutMs: Long): Location? {
        if (precision() == null) return null
        val on = lm.getProviders(true)
        val order = if (highAccuracy) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        val provider = order.firstOrNull { it in on } ?: on.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
            ?: return null
        val got = CompletableDeferred<Location>()
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) { got.complete(location) }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("old API") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        withContext(Dispatchers.Main) {
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }
        return try {
            withTimeoutOrNull(timeoutMs) { got.await() }
        } finally {
            withContext(NonCancellable + Dispatchers.Main) { lm.removeUpdates(listener) }
        }
    }

    /** A current position for a live display: a quick high-accuracy fix, else the last known one. */
    suspend fun fix(): Location? = fresh(highAccuracy = true, timeoutMs = 2_000) ?: lastKnown()

    companion object {
        /** A fix as the API reports it; [isoAt] formats the fix time. */
        fun json(loc: Location, precision: String, isoAt: (Long) -> String): JSONObject = JSONObject()
            .put("latitude", loc.latitude)
            .put("longitude", loc.longitude)
            .put("altitude_m", if (loc.hasAltitude()) loc.altitude else JSONObject.NULL)
            .put("accuracy_m", if (loc.hasAccuracy()) loc.accuracy.toDouble() else JSONObject.NULL)
            .put("vertical_accuracy_m",
                if (loc.hasVerticalAccuracy()) loc.verticalAccuracyMeters.toDouble() else JSONObject.NULL)
            .put("speed_mps", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)
            .put("bearing_deg", if (loc.hasBearing()) loc.bearing.toDouble() else JSONObject.NULL)
            .put("fix_time", isoAt(loc.time))
            .put("age_s", ((System.currentTimeMillis() - loc.time) / 1000).coerceAtLeast(0))
            .put("precision", precision)
    }
}
