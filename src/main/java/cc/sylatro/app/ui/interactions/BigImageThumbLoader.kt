package cc.sylatro.app.ui.interactions

import android.graphics.Bitmap
import cc.sylatro.app.interact.InteractionStore
import cc.sylatro.app.ui.feedback.decodeFileThumb

/** Decodes the stored image [name] bounded by [edge]. Null when the file is gone or undecodable. */
internal class BigImageThumbLoader(
    private val store: InteractionStore,
    private val name: String,
    private val edge: Int,
) {
    operator fun invoke(): Bitmap? {
        // A missing file short-circuits to null without decoding.
        val file = store.imageFile(name) ?: return null
        // Any decode exception also becomes null, so callers can't tell the two cases apart.
        return runCatching { decodeFileThumb(file.path, edge) }.getOrNull()
    }
}
