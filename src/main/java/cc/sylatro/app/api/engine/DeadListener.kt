package cc.sylatro.app.api.engine

import java.io.IOException

/** Signals that the listener socket failed, wrapping the original [IOException]. */
class DeadListener(cause: IOException) :
    IOException("Listener socket died: ${cause.message}", cause)
