package cc.sylatro.app.capability

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import cc.sylatro.app.api.ErrorCatalog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The accessibility service that takes screenshots for `POST /v1/screen/capture` (config R.xml
 * accessibility_screenshot). It reads no window content; it only answers [capture] while the owner has it on.
 */
class ScreenshotService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** The default display as a software bitmap (Android 11 and newer). */
    suspend fun capture(): Bitmap = suspendCancellableCoroutine { c ->
        takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
            override fun onSuccess(shot: ScreenshotResult) {
                val bmp = try {
                    Bitmap.wrapHardwareBuffer(shot.hardwareBuffer, shot.colorSpace)
                        ?.copy(Bitmap.Config.ARGB_8888, false)
                } finally {
                    shot.hardwareBuffer.close()
                }
                if (bmp != null) c.resume(bmp)
                else c.resumeWithException(ErrorCatalog.error("capture_timeout", "The screenshot came back empty."))
            }

            override fun onFailure(code: Int) {
                c.resumeWithException(
                    if (code == ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT)
                        ErrorCatalog.error("rate_limited", "Android allows about one screenshot a second. Retry shortly.",
                            mapOf("retry_after_s" to 1))
                    else ErrorCatalog.error("service_start_blocked", "Android refused the screenshot (code $code)."))
            }
        })
    }

    companion object {
        /** The running service, null while it is off or not yet bound. */
        @Volatile var instance: ScreenshotService? = null
            private set

        /** Whether the owner turned the service on in Android's accessibility settings. */
        fun isEnabled(ctx: Context): Boolean {
            val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            val me = ComponentName(ctx, ScreenshotService::class.java)
            return on.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
