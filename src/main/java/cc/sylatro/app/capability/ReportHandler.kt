/*
 * Turns a self-reported discovery event in the request body into usage counter keys and counts
 * each one. It answers with an acknowledgement that marks the data as unverified self-report.
 * Bodies the catalogue cannot parse are rejected as invalid_parameter.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.CapabilityCatalog
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import org.json.JSONObject

/** Records self-reported discovery events as aggregate usage counters. */
internal class ReportHandler(private val server: ApiServer) {
    suspend operator fun invoke(request: Req): Reply {
        val keys = try {
            CapabilityCatalog.reportKeys(request.body)
        } catch (_: IllegalArgumentException) {
            throw ErrorCatalog.error(
                "invalid_parameter",
                "Use a documented discovery event, exact catalog ID and fixed enum value; " +
                    "no extra fields."
            )
        }
        keys.forEach(server.app.usage::count)
        // Every accepted report gets verified false; counting_enabled echoes usage.enabled(), so
        // callers can tell whether the counts were recorded.
        return Reply.Json(JSONObject()
            .put("accepted", true)
            .put("measurement", "self_report")
            .put("counting_enabled", server.app.usage.enabled())
            .put("verified", false))
    }
}
