/*
 * Validates the search parameters and builds a state for every registered module. It hands both to
 * CapabilityCatalog.search and records anonymous usage counters by surface, result emptiness and
 * latency bucket. It then returns the search body as JSON. Invalid parameters throw before any
 * counter is touched.
 */
package cc.sylatro.app.capability

import android.os.SystemClock
import cc.sylatro.app.api.ApiChanges
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.CapInfo
import cc.sylatro.app.api.CapabilityCatalog
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req

/** Searches the capability catalogue, passing each module's current state for this caller. */
internal class DiscoverHandler(private val server: ApiServer) {
    suspend operator fun invoke(request: Req): Reply {
        val started = SystemClock.elapsedRealtime()
        val query = request.query("q").orEmpty()
        // A missing limit defaults to 5, but a present non-numeric value becomes 0 so it fails the
        // range check below; for example, "limit=abc" is rejected rather than silently defaulted.
        val limit = request.query("limit")?.toIntOrNull() ?: if (request.query("limit") == null) {
            5
        } else {
            0
        }
        val detail = request.query("detail") ?: "summary"
        if (
            query.length > 256 ||
            limit !in 1..20 ||
            detail !in setOf("summary", "full")
        ) {
            throw ErrorCatalog.error(
                "invalid_parameter",
                "q <=256 characters, limit 1..20, detail summary or full required.",
            )
        }
        // Each module's state, keyed by its versioned catalogue ID, with whether the caller's agent allows it.
        val modules = server.app.registry.modules
        // Keys are prefixed with "v1.", so module "x" appears to the catalogue as "v1.x";
        // available is true exactly when blockedReason() returns null.
        val moduleStates = modules.associate { module ->
            val reason = module.blockedReason()
            val info = CapInfo(
                module.id,
                module.title,
                module.switchKey,
                module.enabled,
                reason == null,
                reason,
            )
            // A request with no agent yields false, so anonymous callers see every module as not
            // visible.
            val visible = request.agent?.allows(module.id) == true
            "v1." + module.id to CapabilityCatalog.moduleState(info, visible)
        }
        val body = CapabilityCatalog.search(
            query = query,
            id = request.query("id"),
            limit = limit,
            full = detail == "full",
            installedRevision = ApiChanges.CURRENT,
            states = moduleStates,
        )
        val selectedId = request.query("id")
        val selectedCapability = selectedId
            ?.let { id -> CapabilityCatalog.entries.firstOrNull { it.id == id } }
        // With no id the surface is "catalog"; an id naming a catalogue entry of kind "recipe"
        // gives "recipes"; an unknown id or any other kind falls to "capability".
        val surface = when {
            request.query("id") == null -> "catalog"
            selectedCapability?.kind == "recipe" -> "recipes"
            else -> "capability"
        }
        // Discard the query itself. Store only fixed product surfaces and coarse buckets.
        server.app.usage.count("discovery:v1:request:$surface")
        // Counted in addition to the request counter, so zero-result rates can be derived per
        // surface.
        if (body.getJSONArray("results").length() == 0) {
            server.app.usage.count("discovery:v1:zero:$surface")
        }
        val elapsed = SystemClock.elapsedRealtime() - started
        // Upper bounds are inclusive: 100 ms lands in le100, 101 ms in le500 and 2001 ms in
        // gt2000.
        val bucket = when {
            elapsed <= 100 -> "le100"
            elapsed <= 500 -> "le500"
            elapsed <= 2_000 -> "le2000"
            else -> "gt2000"
        }
        server.app.usage.count("discovery:v1:latency:$surface:$bucket")
        return Reply.Json(body)
    }
}
