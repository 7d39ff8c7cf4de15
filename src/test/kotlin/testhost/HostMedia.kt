/*
 * Android's media store (the media provider, authority "media"), which the Robolectric host lacks: a plain stand-in
 * over a folder of the owner's pictures and clips on the host's shared storage (DCIM/Camera, Pictures/Screenshots),
 * a few made at start as the camera stand-in draws its frames (HostCamera), a note with words on it, a screenshot and
 * a clip (Mp4Clip). Its index is an SQLite table of the columns the app reads, so each query's selection, sort and
 * limit run as SQL on it; a content Uri's file opens for reading or writing, and an app's insert, update and delete
 * (a download, a photo to take) change the index. AppStart installs it.
 */
package testhost

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class HostMedia : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _data TEXT, _display_name TEXT, " +
            "relative_path TEXT, bucket_display_name TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, " +
            "orientation INTEGER DEFAULT 0, datetaken INTEGER, date_added INTEGER, duration INTEGER, is_pending INTEGER DEFAULT 0)")
        return true
    }

    /** The rows [uri] names (its kind: images, video, downloads; and its id if it ends in one), and [selection]. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val parts = listOfNotNull("kind = ?", "_id = ?".takeIf { id != null }, selection?.let { "($it)" })
        return parts.joinToString(" AND ") to (listOfNotNull(uri.pathSegments[1], id?.toString()) + args.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, cancel: CancellationSignal?): Cursor {
        val (where, whereArgs) = where(uri, args?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
        return db.query("files", projection, where, whereArgs, null, null,
            args?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), args?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null)

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** A new entry of [uri]'s kind, its file under the shared storage at its relative path. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val folder = row.getAsString("relative_path") ?: if (uri.pathSegments[1] == "downloads") "Download/" else "Pictures/"
        val name = row.getAsString("_display_name") ?: "${System.currentTimeMillis()}"
        row.put("relative_path", folder.trimEnd('/') + "/")
        row.put("kind", uri.pathSegments[1])
        row.put("_data", File(Environment.getExternalStorageDirectory(), "$folder/$name").path)
        row.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, args)
        return db.update("files", values, where, whereArgs)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        query(uri, arrayOf("_data"), selection, args, null).use { while (it.moveToNext()) File(it.getString(0)).delete() }
        val (where, whereArgs) = where(uri, selection, args)
        return db.delete("files", where, whereArgs)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) File(it.getString(0)) else null }
            ?: throw FileNotFoundException("No media entry $uri")
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** Adds [file] of [kind] (images, video) in [folder] to the index, taken [daysAgo] days ago. */
    private fun add(kind: String, folder: String, file: File, mime: String, daysAgo: Double, width: Int, height: Int, ms: Long? = null) {
        val taken = System.currentTimeMillis() - (daysAgo * 86_400_000).toLong()
        db.insertOrThrow("files", null, ContentValues().apply {
            put("kind", kind); put("_data", file.path); put("_display_name", file.name); put("relative_path", "$folder/")
            put("bucket_display_name", folder.substringAfterLast('/')); put("mime_type", mime); put("_size", file.length())
            put("width", width); put("height", height); put("datetaken", taken); put("date_added", taken / 1000)
            put("duration", ms)
        })
    }

    companion object {
        /** The words on the owner's newest photo (a note on the table). */
        const val NOTE = "Pick up the parcel"

        /** Registers the media store with the owner's pictures and clip, made now. */
        fun install() {
            val store = Robolectric.setupContentProvider(HostMedia::class.java, MediaStore.AUTHORITY)
            val root = Environment.getExternalStorageDirectory()
            fun picture(folder: String, name: String, bitmap: Bitmap, daysAgo: Double) {
                val png = name.endsWith(".png")
                val file = File(root, "$folder/$name").apply { parentFile!!.mkdirs() }
                file.outputStream().use { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it) }
                store.add("images", folder, file, if (png) "image/png" else "image/jpeg", daysAgo, bitmap.width, bitmap.height)
            }
            fun words(width: Int, height: Int, vararg lines: String) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = minOf(width, height) / 12f }
                Canvas(it).apply { drawColor(Color.WHITE); lines.forEachIndexed { i, line -> drawText(line, width * 0.08f, height * (0.3f + i * 0.15f), paint) } }
            }
            picture("DCIM/Camera", "IMG_0001.jpg", HostCamera.frame("0", 1600, 1200), 3.0)
            picture("Pictures/Screenshots", "Screenshot_0002.png", words(1080, 2400, "Boarding pass", "Gate B12"), 2.0)
            picture("DCIM/Camera", "IMG_0003.jpg", words(1600, 1200, NOTE), 1.0)
            val clip = File(root, "DCIM/Camera/VID_0004.mp4")
            Mp4Clip.write(clip, 3_000, Mp4Clip.Video(640, 480, 30, Triple(90, 170, 110)), 44_100)
            store.add("video", "DCIM/Camera", clip, "video/mp4", 0.5, 640, 480, 3_000)
        }
    }
}
