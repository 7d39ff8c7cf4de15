/*
 * Defines the base that each capability extends: a subclass supplies its id, string resources,
 * required permissions, an optional settings switch, its Ktor routes and its endpoint specs. The
 * availability check combines the kill switch (read from settings) with a subclass reason token
 * from blockedReason(). status() reports that combined state as a CapInfo without throwing.
 * requireUsable() instead turns a disabled switch or a non-null token into an ErrorCatalog error.
 */
package cc.sylatro.app.capability

import androidx.annotation.StringRes

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.CapInfo
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog

import io.ktor.server.routing.Route

import org.json.JSONObject

/**
 * A Sylatro capability. Each one installs its own routes via `install`. A capability that isn't
 * usable yields a clear permission/service error.
 */
abstract class Capability(val app: BridgeApp) {

    abstract val id: String
    abstract val group: String

    @get:StringRes abstract val titleRes: Int
    /**
     * Resolved through app.getString on every read rather than cached.
     */
    val title: String get() = app.getString(titleRes)

    @get:StringRes abstract val descriptionRes: Int
    open val permissions: List<String> = emptyList()
    open val switchKey: String? = null

    /**
     * With no switchKey the capability counts as enabled; otherwise the stored setting decides.
     */
    val enabled: Boolean get() = switchKey?.let { app.settings.isOn(it) } ?: true

    abstract fun Route.install(api: ApiServer)

    abstract val endpoints: List<EndpointSpec>

    /** Optional capability-specific details included in the status. Default empty. */
    open fun details(): org.json.JSONObject = org.json.JSONObject()

    /** First missing runtime permission, by internal token name. */
    protected fun missingPermission(): String? = permissions.firstOrNull { !granted(app, it) }
        ?.let { "permission:" + it.substringAfterLast('.') }

    /**
     * Returns a reason token, or null when ready; missingPermission() gives tokens such as
     * "permission:CAMERA".
     */
    open fun blockedReason(): String? = null

    /** Build the advertised status. */
    fun status(): CapInfo {
        // Called once so that ready and blockedReason always agree in the returned CapInfo.
        val reason = blockedReason()
        return CapInfo(
            id = id, title = title, switchKey = switchKey, enabled = enabled,
            ready = reason == null, blockedReason = reason, details = details(),
        )
    }

    /**
     * Enforces the gate: the in-app kill switch, then Android runtime permissions, then
     * service/access readiness.
     */
    protected fun requireUsable() {
        // The switch is checked first, so a switched-off capability reports capability_disabled
        // even when a permission is also missing.
        if (!enabled) throw ErrorCatalog.error(
            "capability_disabled",
            "$title is switched off on the phone. Ask the owner to turn it on in Feature enablement.",
            mapOf("setting" to switchKey)
        )
        when (val r = blockedReason()) {
            null -> {}
            "notifications_off" -> throw ErrorCatalog.error(
                "notifications_required",
                "Sylatro's notifications are off, so captures are refused. Ask the owner to turn them on."
            )
            "android_version" -> throw ErrorCatalog.error("not_supported",
                "$title needs a newer Android version than this phone has.")
            "no_hardware" -> throw ErrorCatalog.error("not_supported",
                "This device has no ${title.lowercase()}.")
            "open_app_once" -> throw ErrorCatalog.error("service_start_blocked",
                "Android hasn't given Sylatro's listener the $title yet. Ask the owner to open Sylatro once.")
            else -> when {
                // For "permission:CAMERA" the message names CAMERA and the details hold
                // "android.permission.CAMERA"; the prefix is added back whatever the original
                // permission's namespace was.
                r.startsWith("permission:") -> throw ErrorCatalog.error("permission_denied",
                    "Sylatro doesn't have the ${r.removePrefix("permission:")} permission. The owner can grant it on the Hardware access screen.",
                    mapOf("permission" to "android.permission." + r.removePrefix("permission:")))
                // Any token ending in "_access_off", plus "location_off", points the owner to an
                // access setting named by the token itself.
                r.endsWith("_access_off") || r == "location_off" -> throw ErrorCatalog.error(
                    "access_needed",
                    "$title needs Android access. Ask the owner to enable $r on the Access or Device tools screen.",
                    mapOf("setting" to r)
                )
                else -> throw ErrorCatalog.error("service_start_blocked", "$title isn't ready: $r")
            }
        }
    }
}
