package cc.sylatro.app.remoteview

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.judgment.Jev

import okhttp3.Call
import okhttp3.Response

/** In-flight calls made for the dog applet, tracked so that cancelDog can
 * cancel them all. */
object AppletCalls {
    private val calls = mutableSetOf<Call>()

    // Cancels every tracked call; works on a copy since execute removes
    // finished calls from the set.
    @Synchronized fun cancelDog() = calls.toList().forEach { it.cancel() }

    /** Throws for the dog applet when its remote backend is off on this
     * device, or when it is paused from the web portal unless allowPaused. */
    fun check(app: BridgeApp, applet: String?, allowPaused: Boolean = false) {
        if (applet == "dog" && !app.remoteView.dogBackend)
            throw Jev.Failure(
                "backend_off",
                "Device only: remote AI is disabled for this applet on this device.",
            )
        if (applet == "dog" && !allowPaused && app.remoteView.dogPaused) {
            throw Jev.Failure("portal_paused", "Pet monitor is paused from your web portal.")
        }
    }

    fun execute(
        app: BridgeApp,
        applet: String?,
        call: Call,
        authorized: () -> Unit = {},
        allowPaused: Boolean = false,
    ): Response {
        // Other applets skip both the checks and tracking, so cancelDog never reaches them.
        if (applet != "dog") {
            authorized()
            return call.execute()
        }
        // Sharing cancelDog's lock means cancelDog cannot run between the check and registration,
        // so a call that passed the check is in the set when it does.
        synchronized(this) {
            check(app, applet, allowPaused)
            authorized()
            calls.add(call)
        }
        try {
            return call.execute()
        } finally {
            // Runs even when execute throws or the call is cancelled.
            synchronized(this) { calls.remove(call) }
        }
    }
}
