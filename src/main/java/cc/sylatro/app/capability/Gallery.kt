/*
 * Reads image metadata from the device MediaStore and, on request, the raw bytes of one image.
 * recent, latest and find each build a Bundle of SQL selection, arguments, sort order and limit,
 * then hand it to the private query, which runs one ContentResolver query over the external images
 * table and maps each cursor row to an Item. Times become epoch milliseconds, and width and height
 * are swapped for rotated images. accessMode reports which media permission is held, but the query
 * methods do not check it themselves.
 */
package cc.sylatro.app.capability

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.os.Bundle
import android.provider.MediaStore

/**
 * READ_ONLY, SCOPED photo access. The recent feed only queries MediaStore
 * metadata and decodes nothing.
 * Access mode is reported honestly: "full" needs READ_MEDIA_IMAGES;
 * "selected" reflects the user's photo-picker choices.
 */
class Gallery(private val context: Context) {

    /**
     * takenAt falls back to addedAt when the stored capture time is not positive.
     */
    class Item(
        val id: Long,
        val takenAt: Long,      // epoch ms
        val width: Int,         // display orientation
        val height: Int,
        val size: Long,
        val mime: String,
        val album: String?,
        val addedAt: Long = 0,          // epoch ms (when it appeared on this device)
        val relativePath: String? = null, // e.g. "Pictures/Screenshots" / "DCIM/Camera"
    )

    /** "full" | "selected" | null (denied). */
    fun accessMode(): String? = when {
        /**
         * Checked first, so a holder of both permissions gets "full".
         */
        granted(context, Manifest.permission.READ_MEDIA_IMAGES) -> "full"
        granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> "selected"
        else -> null
    }

    /** Newest-first recent items, optionally filtered by type, album and date range. */
    fun recent(
        limit: Int,
        type: String = "any",
        album: String? = null,
        since: Long? = null,
        until: Long? = null,
    ): List<Item> {
        val args = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, NEWEST_FIRST)
            putString(ContentResolver.QUERY_ARG_SQL_LIMIT, limit.toString())
            val where = mutableListOf<String>()
            val whereArgs = mutableListOf<String>()
            // Any other type, including the default "any", adds no clause. LOWER makes both
            // patterns case-insensitive, and "photo" has no leading wildcard, so it matches only
            // paths that begin with dcim/camera/.
            when (type) {
                "screenshot" -> { where.add("LOWER(relative_path) LIKE ?"); whereArgs.add("%screenshots%") }
                "photo" -> { where.add("LOWER(relative_path) LIKE ?"); whereArgs.add("dcim/camera/%") }
            }
            album?.let {
                where.add("bucket_display_name = ?")
                whereArgs.add(it)
            }
            // since and until are epoch milliseconds, but date_added is stored in seconds. Integer
            // division truncates, so 1500 ms becomes "1". Both bounds are inclusive.
            since?.let { where.add("date_added >= ?"); whereArgs.add((it / 1000).toString()) }
            until?.let { where.add("date_added <= ?"); whereArgs.add((it / 1000).toString()) }
            // The selection is set only when a filter exists, so an unfiltered call returns the
            // newest rows of the whole table.
            if (where.isNotEmpty()) {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where.joinToString(" AND "))
                putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    whereArgs.toTypedArray(),
                )
            }
        }
        return query(args, limit)
    }

    /** Semantic kind from where the item lives: "screenshot" | "photo" | "other".
     *  Path is public metadata (no image access needed). */
    fun kindOf(relativePath: String?): String = when {
        relativePath == null -> "other"
        // Screenshots is tested before DCIM/Camera, so a camera path that contains "Screenshots"
        // is classed as a screenshot. Both tests ignore case.
        relativePath.contains("Screenshots", true) -> "screenshot"
        relativePath.startsWith("DCIM/Camera", true) -> "photo"
        else -> "other"
    }

    enum class Kind { ANY, SCREENSHOT, PHOTO }

    /** The newest item matching the kind, with its relative path. */
    fun latest(kind: Kind): Pair<Item, String?>? {
        val args = Bundle().apply {
            when (kind) {
                Kind.SCREENSHOT -> {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "relative_path LIKE ?")
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("%Screenshots%"))
                }
                Kind.PHOTO -> {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "relative_path LIKE ?")
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("DCIM/Camera%"))
                }
                Kind.ANY -> {}
            }
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, NEWEST_FIRST)
            putString(ContentResolver.QUERY_ARG_SQL_LIMIT, "1")
        }
        // The relative path is returned both inside the Item and as the pair's second value.
        return query(args, 1).firstOrNull()?.let { it to it.relativePath }
    }

    /** A single item by id. */
    fun find(id: Long): Item? {
        val args = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "_id=?")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(id.toString()))
        }
        // No limit is passed, so query caps at Int.MAX_VALUE, but matching on _id yields at most
        // one row.
        return query(args).firstOrNull()
    }

    /** Raw stored bytes for an id, or null if it can't be opened or read. */
    fun read(id: Long): ByteArray? {
        // Any exception while resolving or reading becomes null, as does a null stream. The whole
        // file is read into memory.
        return runCatching {
            val uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id,
            )
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }

    /**
     * limit is enforced again in the row loop, as well as by any SQL limit in args. The getters
     * below read columns by position, so reordering this projection breaks the mapping.
     */
    private fun query(args: Bundle, limit: Int = Int.MAX_VALUE): List<Item> {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
        )
        val out = mutableListOf<Item>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, args, null,
        )?.use { c ->
            while (out.size < limit && c.moveToNext()) {
                // DATE_TAKEN is in milliseconds. When it is not positive, DATE_ADDED seconds are
                // scaled instead, so 1700 becomes 1700000.
                val taken = c.getLong(1).takeIf { it > 0 } ?: (c.getLong(2) * 1000)
                var w = c.getInt(3)
                var h = c.getInt(4)
                val orientation = c.getInt(7)
                // For 90 or 270 the stored dimensions are swapped, so 4000x3000 is reported as
                // 3000x4000. For 0 and 180 they are kept.
                if (orientation % 180 != 0) {       // 90/270 — report display dims
                    val t = w; w = h; h = t
                }
                out.add(
                    Item(
                        id = c.getLong(0),
                        takenAt = taken,
                        width = w,
                        height = h,
                        size = c.getLong(5),
                        mime = c.getString(6) ?: "image/jpeg",
                        album = c.getString(8),
                        addedAt = c.getLong(2) * 1000,
                        relativePath = c.getString(9),
                    )
                )
            }
        }
        return out
    }

    private companion object {
        /**
         * _id breaks ties between rows added in the same second, which keeps the order
         * deterministic.
         */
        const val NEWEST_FIRST = "date_added DESC, _id DESC"
    }
}
