/*
 * The phone's files as another app hands them over (the document picker's answer, a file in the share sheet),
 * which the Robolectric host lacks: Android's external-storage provider, serving a file of the host by its path
 * (content://com.android.externalstorage.documents/PATH) with its name, size and type, its bytes read through the
 * host's content resolver (Robolectric's file descriptors need java.io opened to them).
 * The host (AppStart) installs it for each app it starts; the owner's hands ([cc.sylatro.app.Owner]) hand its Uris over.
 */
package testhost

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HostFiles : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(uri.lastPathSegment) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val file = File(uri.path!!)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> file.name; OpenableColumns.SIZE -> file.length(); else -> null } })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        fun install() { Robolectric.setupContentProvider(HostFiles::class.java, AUTHORITY) }

        /** The content Uri another app gives for [file], readable by the app. */
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build().also {
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
        }
    }
}
