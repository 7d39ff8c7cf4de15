package cc.sylatro.app

import android.content.Context
import cc.sylatro.app.capability.appVersion

/** Build facts for code that holds only a Context. */
object BuildConfigInfo {
    /** The installed version name; the same as [appVersion]. */
    fun versionName(ctx: Context): String = appVersion(ctx.applicationContext as BridgeApp)
}
