package cc.sylatro.app.capability

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.planned.UsageModule

import io.ktor.server.routing.Route

import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONObject

/**
 * Photos through [Gallery]: a list of recent photos, one photo by id, and
 * the latest image (optionally waiting for a new one). Photo bytes come
 * back as a JSON envelope by default, or raw with X-Sylatro- headers.
 */
class GalleryModule(app: BridgeApp) : Capability(app) {
    private val gallery = Gallery(app)

    override val id = "gallery"
    override val titleRes = R.string.cap_gallery
    override val descriptionRes = R.string.cap_gallery_desc
    override val group = "photos"
    override val switchKey = "gallery"
    override val permissions = listOf("android.permission.READ_MEDIA_IMAGES")
    override val endpoints = listOf(Endpoints.GALLERY_RECENT, Endpoints.GALLERY_PHOTO,
                                    Endpoints.IMAGE_LAST)

    override fun blockedReason() =
        if (gallery.accessMode() == null) "permission:READ_MEDIA_IMAGES" else null

    override fun details() = JSONObject().put("access_mode", gallery.accessMode() ?: "none")

    /** Fails unless the capability is usable; returns the access mode for
     *  the response's access_mode field. */
    private fun mode(): String {
        requireUsable()
        // The !! relies on requireUsable() having thrown whenever no access mode is available, the
        // same condition blockedReason() reports.
        return gallery.accessMode()!!
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            // --- /v1/gallery/recent -----------------------------------------
            endpoint(Endpoints.GALLERY_RECENT) { r ->
                val mode = mode()
                // The default is 20, allowed from 1 to 100.
                val limit = intArg(r, "limit", 20, 1, 100)
                val type = r.query("type") ?: "any"
                if (type !in listOf("any", "photo", "screenshot"))
                    throw ErrorCatalog.error("invalid_parameter",
                                             "type must be any, photo or screenshot.")
                val since = r.query("since")?.let { UsageModule.time(it, 0) }
                val until = r.query("until")?.let { UsageModule.time(it, 0) }
                // Equal bounds are allowed. Only since after until is rejected.
                if (since != null && until != null && since > until)
                    throw ErrorCatalog.error("invalid_parameter", "since must precede until.")
                val photos = JSONArray()
                gallery.recent(limit, type, r.query("album"), since, until).forEach { p ->
                    photos.put(JSONObject()
                        .put("id", p.id.toString()).put("taken_at", isoAt(p.takenAt))
                        .put("width_px", p.width).put("height_px", p.height)
                        .put("size_bytes", p.size).put("mime", p.mime)
                        .put("album", p.album ?: JSONObject.NULL))
                }
                val payload = JSONObject()
                    .put("access_mode", mode)
                    .put("photos", photos)
                // The hint appears only under "selected" access, where new photos and screenshots
                // stay invisible.
                if (mode == "selected") payload.put("hint",
                    "Only the photos the owner picked are visible. For new photos and screenshots, "
                    + "ask them to set Photos to \"Allow all\" (Sylatro > More > Hardware access > Photos > Change).")
                Reply.Json(payload)
            }

            // --- photo by id ------------------------------------------------
            endpoint(Endpoints.GALLERY_PHOTO) { r ->
                val mode = mode()
                // A missing id becomes "", which fails toLongOrNull and is reported as
                // invalid_parameter.
                val id = r.path("id") ?: ""
                val galleryId = id.toLongOrNull()
                    ?: throw ErrorCatalog.error("invalid_parameter",
                        "id must be a gallery id from /v1/gallery/recent.")
                // A request without any sizing parameter keeps the original;
                // with one, the agent preset applies.
                val spec = legacyOrPreset(r)
                // Looking the photo up before reading it separates two failures. A missing id gets
                // notFound with the access-mode hint, while a photo that exists but cannot be read
                // gets a plain photo_not_found.
                val photo = gallery.find(galleryId) ?: throw notFound(mode, "No photo with that id")
                val bytes = gallery.read(galleryId)
                    ?: throw ErrorCatalog.error("photo_not_found",
                                                "That photo could not be opened.")
                val out = ImageUtil.prepare(bytes, photo.mime, spec)
                // The raw reply echoes the id exactly as the request gave it.
                if (r.wantsRaw())
                    return@endpoint r.rawReply(out, mapOf(
                        "X-Sylatro-Id" to id,
                        "X-Sylatro-Taken-At" to isoAt(photo.takenAt),
                    ))
                Reply.Json(r.envelope(out, isoAt(photo.takenAt), "taken_at", id)
                    .put("source", "gallery").put("id", id).put("access_mode", mode))
            }

            // --- latest image -----------------------------------------------
            endpoint(Endpoints.IMAGE_LAST) { r ->
                val mode = mode()
                val typeParam = r.query("type") ?: "any"
                // This accepts the same three values as /v1/gallery/recent, mapped to
                // Gallery.Kind.
                val kind = when (typeParam) {
                    "any" -> Gallery.Kind.ANY
                    "screenshot" -> Gallery.Kind.SCREENSHOT
                    "photo" -> Gallery.Kind.PHOTO
                    else -> throw ErrorCatalog.error("invalid_parameter",
                                                     "type must be any, screenshot or photo.")
                }
                // Sizing: agent preset, overridable per call.
                val spec = Sizing.resolve(r::arg, "agent")
                // since: a gallery id or an ISO timestamp. An image qualifies
                // once it was added to the gallery after the boundary.
                val since = r.query("since")?.let { s ->
                    s.toLongOrNull()?.let { Since(id = it) }
                        ?: (LogQuery.iso(s)
                            ?: throw ErrorCatalog.error("invalid_parameter",
                                                        "since must be a gallery id or an ISO time.")
                        ).let { Since(ts = it) }
                }
                // wait is clamped to 0..55 seconds. 0 means a single immediate look.
                val wait = intArg(r, "wait", 0, 0, 55)
                // Without since, a wait request is rejected outright rather than polling.
                if (wait > 0 && since == null)
                    throw ErrorCatalog.error("invalid_parameter",
                                             "wait needs since (an ISO time or gallery id).")

                // Latest image of the kind, if it is newer than since.
                fun latest() = gallery.latest(kind)
                    ?.takeIf { since == null || since.isOlderThan(it.first) }

                // First look is immediate; with wait, poll once a second until
                // the deadline. {new:false} past the deadline is a normal
                // answer, not an error.
                var hit = latest()
                if (hit == null && wait > 0) {
                    // Take a wait slot only once the first look has missed, and before the try, so
                    // that a refused enter never reaches the exit in finally. A slot that was
                    // taken is always released, even when mode() throws mid-wait or the coroutine
                    // is cancelled.
                    if (!api.waits.enter(r.agent!!.id))
                        throw ErrorCatalog.error("too_many_waits",
                                                 "At most 4 open waits per agent.")
                    try {
                        // With wait=55 the deadline is 55 000 ms away, so the loop polls about 55
                        // times. The last delay can overrun the deadline by up to a second.
                        val deadline = System.currentTimeMillis() + wait * 1000L
                        while (hit == null && System.currentTimeMillis() < deadline) {
                            delay(1000)
                            // Throws if access was revoked mid-wait, which ends the wait with the
                            // error.
                            mode() // grant revoked mid-wait: leave with the error
                            hit = latest()
                        }
                    } finally {
                        api.waits.exit(r.agent!!.id)
                    }
                    if (hit == null) return@endpoint Reply.Json(JSONObject()
                        .put("new", false).put("type", typeParam)
                        .put("message",
                             "No new $typeParam image in $wait s. Ask again with the same since."))
                }
                // Re-checks access on every path, including after a wait that found an image.
                mode() // the grant may have been revoked while we waited
                if (hit == null)
                    // For example, type=screenshot with since gives "No screenshot images newer
                    // than since", and type=any without since gives "No images".
                    throw notFound(mode, "No ${if (typeParam == "any") "" else "$typeParam "}images"
                                         + if (since != null) " newer than since" else "")
                val (p, relativePath) = hit
                val bytes = gallery.read(p.id)
                    ?: throw ErrorCatalog.error("photo_not_found",
                                                "That image could not be opened.")
                val out = ImageUtil.prepare(bytes, p.mime, spec, !spec.original)
                val kindOut = gallery.kindOf(relativePath)
                // Set before the raw/JSON split, so both replies record the same data.
                r.data = JSONObject().put("type", typeParam).put("id", p.id.toString())
                if (r.wantsRaw())
                    return@endpoint r.rawReply(out, mapOf(
                        "X-Sylatro-Id" to p.id.toString(),
                        "X-Sylatro-Type" to kindOut,
                        "X-Sylatro-Taken-At" to isoAt(p.takenAt),
                        "X-Sylatro-Added-At" to isoAt(p.addedAt),
                        "X-Sylatro-Album" to (p.album ?: ""),
                    ))
                Reply.Json(r.envelope(out, isoAt(p.takenAt), "taken_at", p.id.toString())
                    .put("source", "gallery").put("id", p.id.toString())
                    .put("type", kindOut)
                    .put("added_at", isoAt(p.addedAt))
                    .put("album", p.album ?: JSONObject.NULL)
                    .put("original_width_px", p.width)     // source dimensions, not the delivered image's
                    .put("original_height_px", p.height)
                    .put("access_mode", mode))
            }
        }
    }

    private fun notFound(mode: String, what: String): ApiError {
        // Any mode other than "selected" gets the short message with access_mode attached.
        if (mode != "selected")
            return ErrorCatalog.error("photo_not_found", "$what.",
                                      mapOf("access_mode" to mode))
        // With "Select photos" access only the picked photos are visible,
        // so say so and point the owner at the setting.
        return ErrorCatalog.error("photo_not_found",
            "$what in the photos the owner picked. Sylatro has \"Select photos\" access only, so "
            + "new photos and screenshots stay hidden. Ask the owner to open Sylatro > More > "
            + "Hardware access > Photos > Change and choose \"Allow all\".",
            mapOf("access_mode" to mode, "setting" to "photos_allow_all"))
    }

    /** Any sizing parameter present: the agent preset resolved from the
     *  request. None present: the original. */
    private fun legacyOrPreset(r: Req): Sizing.Spec =
        if (listOf("size", "max_edge_px", "max_width_px", "quality").any { r.query(it) != null })
            Sizing.resolve(r::arg, "agent")
        else Sizing.PRESETS.getValue("original")

    /** Strictly newer than the boundary: an id above it, or added to the
     *  gallery after it. */
    private class Since(val id: Long? = null, val ts: Long? = null) {
        // Only one field is set, because the parser builds Since from either an id or a timestamp,
        // so ts!! holds whenever id is null. Both comparisons are strict: with since=1200, item
        // 1201 qualifies and item 1200 does not.
        fun isOlderThan(p: Gallery.Item): Boolean =
            if (id != null) p.id > id else p.addedAt > ts!!
    }
}
