/*
 * Registers the "tour" capability's three HTTP endpoints: read the current tour, fetch one of its
 * photos by number, and end it. Each handler looks up `app.tours` for the calling agent. A tour
 * belonging to a different agent is handled as though none were running. The photo endpoint reads
 * the image through the content resolver, prepares it with `ImageUtil`, and replies with either
 * raw bytes or a JSON envelope.
 */
package cc.sylatro.app.tour

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.ImageUtil
import cc.sylatro.app.capability.envelope
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.capability.rawReply
import cc.sylatro.app.capability.wantsRaw
import io.ktor.server.routing.Route
import org.json.JSONObject

/** City tours: the running tour, its photos and ending it, for the agent that owns it. */
class TourModule(app: BridgeApp) : Capability(app) {
    override val id = "tour"
    override val titleRes = R.string.cap_tour
    override val descriptionRes = R.string.cap_tour_desc
    override val group = "apps"
    override val endpoints = listOf(Endpoints.TOUR_GET, Endpoints.TOUR_PHOTO, Endpoints.TOUR_END)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.TOUR_GET) {
                // With no tour, or another agent's tour, this does not fail. The reply is {"tour":
                // null}.
                val tour = app.tours.current()?.takeIf { t -> t.agentId == it.agent!!.id }
                Reply.Json(JSONObject().put("tour", tour?.json() ?: JSONObject.NULL))
            }

            // A photo the owner took during the tour, addressed by the number from tour.photo.
            endpoint(Endpoints.TOUR_PHOTO) {
                val tour = app.tours.current()?.takeIf { t -> t.agentId == it.agent!!.id }
                    ?: throw ErrorCatalog.error("not_found", "You have no tour running.")
                // A missing or non-numeric `n` is rejected here, before the list is indexed.
                val n = it.path("n")?.toIntOrNull()
                    ?: throw ErrorCatalog.error("invalid_parameter", "n must be the number from tour.photo.")
                // `n` counts from 1, so n=1 reads `shots[0]`. Values of n=0 or n greater than the
                // size give null and report how many photos exist.
                val shot = tour.shots.getOrNull(n - 1)
                    ?: throw ErrorCatalog.error("photo_not_found", "No tour photo $n; this tour has ${tour.shots.size}.")
                // A thrown read error and a null stream both end up as null, so both are reported
                // as photo_not_found.
                val bytes = runCatching {
                    app.contentResolver.openInputStream(shot.uri)?.use { i -> i.readBytes() }
                }.getOrNull() ?: throw ErrorCatalog.error("photo_not_found", "That photo could not be opened (deleted?).")
                val prepared = ImageUtil.prepare(bytes, "image/jpeg", Sizing.resolve(it::arg, "agent"))
                // Raw mode returns the prepared bytes with the capture time in a header. Otherwise
                // the same time goes in `taken_at`, and `source` and `n` are added to the
                // envelope.
                if (it.wantsRaw()) {
                    it.rawReply(prepared, mapOf("X-Sylatro-Taken-At" to isoAt(shot.at)))
                } else {
                    Reply.Json(
                        it.envelope(prepared, isoAt(shot.at), "taken_at", null)
                            .put("source", "tour").put("n", n),
                    )
                }
            }

            endpoint(Endpoints.TOUR_END) {
                // A blank `tour_id` is passed as null, the same as leaving it out. A null result
                // from `endIfOwned` becomes not_found. The reply echoes the id of the tour that
                // ended.
                val ended = app.tours.endIfOwned(
                    it.agent!!.id,
                    it.query("tour_id")?.takeIf(String::isNotBlank),
                    "ended by ${it.agentName}",
                ) ?: throw ErrorCatalog.error("not_found", "You have no tour running.")
                Reply.Json(JSONObject().put("ended", ended.id))
            }
        }
    }
}
