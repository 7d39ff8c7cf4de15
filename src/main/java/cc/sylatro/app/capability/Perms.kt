package cc.sylatro.app.capability

import android.Manifest
import android.os.Build

/**
 * Maps a permission to what the running platform has: null where it has none, the older
 * equivalent where one exists.
 */
object Perms {
    fun platform(p: String): String? = when {
        p == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < 33 -> null
        p == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED && Build.VERSION.SDK_INT < 34 -> null
        // Before API 33, images and video fall back to the external-storage permission.
        (p == Manifest.permission.READ_MEDIA_IMAGES || p == Manifest.permission.READ_MEDIA_VIDEO)
            && Build.VERSION.SDK_INT < 33 -> Manifest.permission.READ_EXTERNAL_STORAGE
        else -> p
    }

    /**
     * Nulls are dropped. distinct removes the duplicate left when images and video both map to the
     * external-storage permission.
     */
    fun forRequest(perms: Array<String>): Array<String> =
        perms.mapNotNull(::platform).distinct().toTypedArray()
}
