package cc.sylatro.app.ui.interactions

import android.content.Context

/**
 * Optional speech hook. A host that can speak sets [speak]; it stays null when no host hook is
 * installed.
 */
object SpeakHook {
    /**
     * Volatile, so a hook installed on one thread is seen when read from another.
     */
    @Volatile
    var speak: ((context: Context, agent: String, what: String, text: String?) -> Unit)? = null
}
