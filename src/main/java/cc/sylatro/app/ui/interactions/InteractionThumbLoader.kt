package cc.sylatro.app.ui.interactions

import android.graphics.Bitmap
import cc.sylatro.app.interact.InteractionStore
import cc.sylatro.app.ui.feedback.decodeFileThumb

/** Decodes the stored image [name] as a thumbnail bounded by [edge]. */
internal class InteractionThumbLoader(
    private val store: InteractionStore,
    private val name: String,
    private val edge: Int,
) {
    /** Null when the file has gone missing or can't be decoded. */
    operator fun invoke(): Bitmap? {
        // A missing file returns null before any decode is tried.
        val file = store.imageFile(name) ?: return null
        // Decode errors also become null, so a corrupt image reads like a missing one.
        return runCatching { decodeFileThumb(file.path, edge) }.getOrNull()
    }
}
