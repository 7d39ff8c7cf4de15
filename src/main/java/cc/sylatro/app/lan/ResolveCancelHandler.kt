/*
 * Cancellation callback for one pending resolution. When the awaiting coroutine is cancelled, it
 * asks NsdManager to stop resolving with the same listener object.
 */
package cc.sylatro.app.lan

import android.net.nsd.NsdManager
import android.os.Build

import kotlinx.coroutines.CoroutineScope

internal class ResolveCancelHandler(
    private val scope: CoroutineScope,
    private val nsd: NsdManager,
    private val listener: ResolveListenerImpl,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // stopServiceResolution is only available from API 34
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Errors are ignored. On older releases nothing is stopped and the resolution runs on.
            runCatching { nsd.stopServiceResolution(listener) }
        }
    }
}
