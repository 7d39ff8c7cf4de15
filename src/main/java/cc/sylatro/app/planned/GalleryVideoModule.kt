/*
 * Serves read-only access to the device's videos over the bridge API through two endpoints: a
 * newest-first listing and a fetch of one video, either as raw bytes or as a single JPEG frame.
 * The capability counts as blocked unless full video access or the user-selected visual media
 * grant is held. Each handler calls requireUsable before querying the media store, and media-store
 * failures are turned into catalog errors.
 */
package cc.sylatro.app.planned

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.provider.MediaStore
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.granted
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.core.Compat
import io.ktor.server.routing.Route
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/** Videos. Read-only. */
class GalleryVideoModule(app: BridgeApp) : Capability(app) {
    override val id = "gallery_video"
    override val titleRes = R.string.cap_gallery_video
    override val descriptionRes = R.string.cap_gallery_video_desc
    override val group = "photos"
    override val switchKey = "gallery_video"
    override val permissions = listOf(Manifest.permission.READ_MEDIA_VIDEO)
    override val endpoints =
        listOf(PlannedEndpoints.VIDEOS, PlannedEndpoints.GALLERY_VIDEO)
    /**
     * A null result means usable; either the full video permission or the partial user-selected
     * grant is enough to clear the block.
     */
    override fun blockedReason(): String? =
        if (app.granted(Manifest.permission.READ_MEDIA_VIDEO) || app.granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) null else "permission:READ_MEDIA_VIDEO"

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(PlannedEndpoints.VIDEOS) {
                requireUsable()
                val limit = Rules.integer(it.query("limit"), "limit", 1, 100, 20)
                val arr = JSONArray()
                val args = Bundle().apply {
                    // Sorting on _id after date_added keeps the order stable when several videos
                    // share the same added second.
                    putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date_added DESC, _id DESC")
                    putString(ContentResolver.QUERY_ARG_SQL_LIMIT, limit.toString())
                }
                app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_ADDED), args, null)?.use { c ->
                    while (arr.length() < limit && c.moveToNext()) arr.put(JSONObject()
                        .put("id", c.getLong(0)).put("name", c.getString(1)).put("duration_ms", c.getLong(2))
                        .put("size_bytes", c.getLong(3)).put("mime", c.getString(4)).put("added_at", isoAt(c.getLong(5) * 1000)))
                }
                // The mode is "full" only with READ_MEDIA_VIDEO; in every other case it reports
                // "selected", meaning the listing may cover just the videos the user picked.
                Reply.Json(JSONObject().put("items", arr).put("access_mode", if (app.granted(Manifest.permission.READ_MEDIA_VIDEO)) "full" else "selected"))
            }

            endpoint(PlannedEndpoints.GALLERY_VIDEO) {
                requireUsable()
                // Missing, non-numeric, zero or negative ids are rejected before any content URI
                // is built.
                val id = it.path("id")?.toLongOrNull()?.takeIf { value -> value > 0 }
                    ?: throw ErrorCatalog.error("invalid_parameter", "Use a video ID from the video list.")
                val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                try {
                    val seconds = it.query("frame_at_s")
                    // Without frame_at_s the whole file is returned; with it, a single still image
                    // is extracted instead.
                    if (seconds == null) {
                        // Read one byte past the limit so oversized videos can be detected
                        val bytes = app.contentResolver.openInputStream(uri)?.use { stream -> Compat.readAtMost(stream, 40 * 1024 * 1024 + 1) }
                            ?: throw ErrorCatalog.error("not_found", "Video unavailable.")
                        // The read is capped at 41,943,041 bytes, so a file of exactly 41,943,040
                        // bytes passes, and anything larger trips this check without the rest of
                        // the file being read.
                        if (bytes.size > 40 * 1024 * 1024) throw ErrorCatalog.error("payload_too_large", "Video exceeds 40 MB. Request a frame instead.")
                        Reply.Bytes(bytes, app.contentResolver.getType(uri) ?: "video/mp4")
                    } else {
                        // The upper bound is exclusive, so 86399.9 is accepted and 86400 is not;
                        // 2.5 seconds becomes 2,500,000 microseconds.
                        val micros = (seconds.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 && it < 86400.0 }
                            ?: throw ErrorCatalog.error("invalid_parameter", "frame_at_s must be 0–86399 seconds.")) * 1_000_000
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(app, uri)
                            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may not be
                            // exactly at the requested time; the frame is scaled to fit within
                            // 1568 by 1568 while keeping its aspect ratio.
                            val bitmap = retriever.getScaledFrameAtTime(micros.toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 1568, 1568)
                                ?: throw ErrorCatalog.error("not_found", "No frame at this time.")
                            val out = ByteArrayOutputStream().use { stream ->
                                try {
                                    // The bitmap is recycled in finally, so its pixel memory is
                                    // freed even if compression throws.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream); stream.toByteArray()
                                } finally { bitmap.recycle() }
                            }
                            Reply.Bytes(out, "image/jpeg")
                        } finally { retriever.release() }
                    }
                } catch (_: SecurityException) { throw ErrorCatalog.error("permission_denied", "This video is outside your selected media grant.") }
                catch (_: FileNotFoundException) { throw ErrorCatalog.error("not_found", "Video unavailable.") }
            }
        }
    }
}
