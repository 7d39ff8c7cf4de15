package cc.sylatro.app.tour

import android.net.Uri

/** A photo the wearer took on the tour, fetched by its 1-based place in [Tour.shots]. */
data class Shot(val uri: Uri, val at: Long)
