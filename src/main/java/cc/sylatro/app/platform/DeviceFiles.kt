/*
 * Keeps per-agent files as raw bytes in an app-private folder, each file named by a random UUID,
 * while their metadata records live in PlatformStore under kind "file". Uploads arrive either as
 * base64 JSON through put or from a content Uri through import_. Both paths go through save, which
 * checks size, MIME type, name and quota before it writes anything. Reads and deletes go through
 * file, which first confirms that the record belongs to the agent. Records pass through public_
 * before they are returned, so the note is stripped.
 */
package cc.sylatro.app.platform

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.core.Compat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class DeviceFiles(
    private val context: Context,
    private val store: PlatformStore,
) {
    /**
     * The directory is created once, when the object is built.
     */
    private val folder = File(context.filesDir, "agent-files").apply { mkdirs() }

    fun list(agent: String): JSONObject {
        return JSONObject().put(
            "files",
            JSONArray(store.list(agent, "file").map(::public_)),
        )
    }

    fun put(agent: String, args: JSONObject): JSONObject {
        args.only("name", "mime", "data_base64", "note")
        val data = try {
            // Capping the base64 text at 720,000 characters bounds the decoded size near 540,000
            // bytes, so save still enforces the exact 512 KiB limit.
            Base64.decode(args.text("data_base64", 720_000), Base64.NO_WRAP)
        } catch (error: Exception) {
            throw ApiError(422, "invalid_parameter", "Invalid base64 file")
        }
        return save(
            agent,
            args.text("name", 120),
            args.text("mime", 120),
            data,
            args.text("note", 1024, ""),
        )
    }

    private fun save(
        agent: String,
        name: String,
        mime: String,
        data: ByteArray,
        note: String,
    ): JSONObject {
        if (data.size > 512 * 1024) {
            throw ApiError(413, "payload_too_large", "Files are limited to 512 KiB per transfer")
        }
        val allowed = mime.matches(
            Regex("(?:image/(?:jpeg|png|webp)|audio/(?:mp4|mpeg|ogg)|application/pdf|text/plain)"),
        )
        if (!allowed) {
            throw ApiError(422, "unsupported_file", "Allowed: images, PDF, plain text and supported audio")
        }
        // The name is only stored as metadata, because bytes are stored under the UUID, but
        // slashes and control characters are still refused.
        if (name.isBlank() || name.any { it == '/' || it == '\\' || it.code < 32 }) {
            throw ApiError(422, "invalid_parameter", "Use a plain file name")
        }
        val records = store.list(agent, "file")
        // Quota counts existing records: at most 50 files and 20 MiB in total. For example, 19.9
        // MiB already stored plus a 200 KiB upload goes past 20 MiB and fails with 429.
        if (
            records.size >= 50 ||
            records.sumOf { it.optLong("size_bytes") } + data.size > 20L * 1024 * 1024
        ) {
            throw ApiError(429, "file_quota", "Remove old files before sending more")
        }
        val id = UUID.randomUUID().toString()
        val destination = File(folder, id)
        // Bytes are written before the record is saved. If saving or emitting fails, the catch
        // deletes them and rethrows, so no orphan file is left behind.
        destination.writeBytes(data)
        return try {
            val saved = store.save(
                agent,
                "file",
                JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("mime", mime)
                    .put("size_bytes", data.size)
                    .put("note", note)
                    .put("status", "received"),
            )
            store.emit(agent, "file.received", id)
            public_(saved)
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
    }

    fun import_(agent: String, uri: Uri): JSONObject {
        // An unknown type falls back to octet-stream, which save's MIME check rejects.
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        var name = "Shared file"
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) name = cursor.getString(0)
        }
        val bytes = context.contentResolver.openInputStream(uri)?.use {
            // Reading up to one byte past 512 KiB lets save tell an oversized source apart from
            // one of exactly 512 KiB.
            Compat.readAtMost(it, 512 * 1024 + 1)
        } ?: throw ApiError(404, "file_not_found", "Cannot open selected file")
        return save(agent, name.take(120), mime, bytes, "")
    }

    fun get(agent: String, id: String): JSONObject {
        val record = public_(store.require(id, agent, "file"))
        return record.put("data_base64", Base64.encodeToString(file(agent, id).readBytes(), Base64.NO_WRAP))
    }

    fun file(agent: String, id: String): File {
        // Ownership is checked first, and then the regex keeps the ID a plain 36-character name
        // inside folder.
        store.require(id, agent, "file")
        if (!id.matches(Regex("[a-f0-9-]{36}"))) {
            throw ApiError(404, "file_not_found", "Invalid file ID")
        }
        return File(folder, id).takeIf(File::isFile)
            ?: throw ApiError(404, "file_not_found", "File was removed")
    }

    fun remove(agent: String, id: String) {
        file(agent, id).delete()
        store.delete(id, agent)
    }

    /**
     * Copying first means removing the note leaves the stored record untouched.
     */
    fun public_(record: JSONObject): JSONObject = PlatformStore.copy(record).also { it.remove("note") }
}
