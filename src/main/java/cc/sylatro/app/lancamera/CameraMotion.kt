/*
 * Keeps a lock-guarded map of camera to lease token, plus an optional cancel callback for each
 * token. Acquire leases a whole group at once, and release frees every camera held by a token.
 * Check and command reject callers whose token differs from the current holder's.
 */
package cc.sylatro.app.lancamera

/**
 * Prevents contradictory concurrent PTZ authority for one camera.
 */
object CameraMotion {
    private val leases = mutableMapOf<String, String>()
    private val cancellations = mutableMapOf<String, () -> Unit>()

    fun cancel(camera: String) {
        // The callback is looked up under the lock but run outside it, so a slow callback does not
        // block the other methods.
        val cancel = synchronized(this) { leases[camera]?.let(cancellations::get) }
        cancel?.invoke()
    }

    fun acquire(cameras: List<String>, token: String, cancel: (() -> Unit)? = null): Boolean = synchronized(this) {
        // All or nothing: if any one camera is already leased, none are taken.
        if (cameras.any(leases::containsKey)) return false
        cameras.forEach { leases[it] = token }
        cancel?.let { cancellations[token] = it }
        true
    }

    @Synchronized
    fun release(token: String) {
        leases.entries.removeAll { it.value == token }
        cancellations.remove(token)
    }

    @Synchronized
    fun <T> command(camera: String, token: String?, block: () -> T): T {
        check(camera, token)
        return block()
    }

    @Synchronized
    fun check(camera: String, token: String?) {
        val owner = leases[camera]
        // An unleased camera accepts any token, including null.
        if (owner != null && owner != token) {
            throw CameraFailure("Camera has an active framing operation. Cancel it before manual movement.")
        }
    }
}
