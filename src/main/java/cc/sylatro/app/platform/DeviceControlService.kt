package cc.sylatro.app.platform

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiError
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accessibility service behind screen observation and private app control (configured by
 * R.xml.private_control). It only reads the screen when an agent's call asks for it.
 */
class DeviceControlService : AccessibilityService() {
    private val app get() = application as BridgeApp

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        app.platform.changed()
    }

    /** Window changes and the owner's touches end an app control session that they break. */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        when (event?.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ->
                runCatching { app.platform.sessions.foreground(event.packageName?.toString().orEmpty()) }
            AccessibilityEvent.TYPE_TOUCH_INTERACTION_START -> runCatching { app.platform.sessions.touched() }
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        if (instance === this) instance = null
        app.platform.changed()
        super.onDestroy()
    }

    /**
     * The screen as the agent may see it: the package in front and a JPEG screenshot (Android 11+,
     * `screenshot: false` skips it); with an active `session_id` also the element tree. Sylatro's
     * own screens and the system UI are refused.
     */
    suspend fun observe(agent: String, args: JSONObject): JSONObject {
        args.only("session_id", "screenshot")
        val root = rootInActiveWindow ?: throw ApiError(409, "no_window", "No window on screen")
        val pkg = root.packageName?.toString().orEmpty()
        if (isProtected(this, pkg)) throw ApiError(403, "protected_window", "This screen is protected")
        val result = JSONObject().put("package", pkg).put("as_of", System.currentTimeMillis())
            .put("backend", "accessibility").put("content_is_untrusted", true)
        if (args.has("session_id")) {
            app.platform.authorize(agent, "screen.control")
            app.platform.sessions.observe(agent, args.text("session_id", 128), result)
        }
        if (args.optBoolean("screenshot", true) && Build.VERSION.SDK_INT >= 30) {
            screenshot()?.let { (jpeg, size) ->
                result.put("image", JSONObject().put("mime", "image/jpeg")
                    .put("width_px", size.first).put("height_px", size.second)
                    .put("data_base64", Base64.encodeToString(jpeg, Base64.NO_WRAP)))
            }
        }
        return result
    }

    /** One screenshot of the default display as JPEG with its size, or null when Android refuses. */
    private suspend fun screenshot(): Pair<ByteArray, Pair<Int, Int>>? {
        if (Build.VERSION.SDK_INT < 30) return null
        val shot = withTimeoutOrNull(5_000) {
            suspendCancellableCoroutine<ScreenshotResult?> { cont ->
                takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                    override fun onSuccess(result: ScreenshotResult) { if (cont.isActive) cont.resume(result) }
                    override fun onFailure(errorCode: Int) { if (cont.isActive) cont.resume(null) }
                })
            }
        } ?: return null
        val buffer = shot.hardwareBuffer
        try {
            val hardware = Bitmap.wrapHardwareBuffer(buffer, shot.colorSpace) ?: return null
            val bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            return out.toByteArray() to (bitmap.width to bitmap.height)
        } finally {
            buffer.close()
        }
    }

    companion object {
        @Volatile var instance: DeviceControlService? = null
            private set

        /** Sylatro's own screens, the system UI and permission dialogs are never observed. */
        fun isProtected(context: Context, pkg: String): Boolean =
            pkg == context.packageName || pkg == "com.android.systemui" || pkg.contains("permissioncontroller")

        /**
         * Up to 512 elements, depth first, into [nodes] and [tree] at the same index, which is the
         * element's ref; password fields keep no text and get no ref.
         */
        fun walk(node: AccessibilityNodeInfo, nodes: MutableList<AccessibilityNodeInfo>, tree: JSONArray) {
            if (tree.length() >= 512) return
            val bounds = Rect().also(node::getBoundsInScreen)
            val element = JSONObject()
                .put("label", node.contentDescription?.toString().orEmpty())
                .put("text", if (node.isPassword) "[protected field]" else node.text?.toString().orEmpty())
                .put("resource_id", node.viewIdResourceName.orEmpty())
                .put("role", node.className?.toString()?.substringAfterLast('.').orEmpty())
                .put("clickable", node.isClickable).put("editable", node.isEditable).put("scrollable", node.isScrollable)
                .put("bounds", JSONArray(listOf(bounds.left, bounds.top, bounds.right, bounds.bottom)))
            if (!node.isPassword) element.put("ref", "e${tree.length()}")
            nodes.add(node)
            tree.put(element)
            for (i in 0 until node.childCount) node.getChild(i)?.let { walk(it, nodes, tree) }
        }
    }
}
