package cc.sylatro.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.view.children
import androidx.core.view.forEach
import cc.sylatro.app.ui.MainActivity
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The owner's hands on the running program (run/owner): the phone's touchscreen, its notification shade, the
 * system's permission dialogs and the GPS, as the host (Robolectric) has them. Each action runs on the main looper
 * between the start's pumps ([poll]) and answers in text; [listen] takes them, a line each, from a Unix socket.
 */
class Owner(private val start: AppStart) {
    private val app = start.app
    /** The app's activities, the top one last: the launcher's first, then those the app starts. */
    private val stack = mutableListOf<ActivityController<out Activity>>(start.activity)
    private val requests = LinkedBlockingQueue<Pair<List<String>, (String) -> Unit>>()
    private var answered: Any? = null

    /** Takes actions from [socket]: one line of tab-separated words per connection, answered on the same one. */
    fun listen(socket: File): Owner {
        socket.delete()
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket.path))
        Thread({
            while (true) {
                val channel = server.accept()
                val line = Channels.newReader(channel, Charsets.UTF_8).buffered().readLine() ?: continue
                requests.put(line.split('\t') to { answer ->
                    runCatching { channel.use { Channels.newWriter(it, Charsets.UTF_8).apply { write(answer); flush() } } }
                })
            }
        }, "owner").apply { isDaemon = true }.start()
        return this
    }

    /** Runs the actions that came in since the last call (on the main thread). */
    fun poll() {
        while (true) {
            val (words, reply) = requests.poll() ?: return
            reply(runCatching { run(words) }.getOrElse { "error: $it\n" })
        }
    }

    /** One action (README: Start, run/owner), its answer. */
    fun run(words: List<String>): String {
        val args = words.drop(1)
        val answer = when (words.firstOrNull()) {
            "show" -> null
            "open" -> open(args.first(), args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
            "tap" -> tap(args.joinToString(" "))
            "type" -> args.joinToString(" ").let { type(it.substringBefore('='), it.substringAfter('=')) }
            "back" -> back()
            "notifications" -> return notifications()
            "act" -> act(args[0].toInt(), args.getOrNull(1), args.drop(2).joinToString(" "))
            "grant" -> return args.joinToString("") { grant(it) + "\n" }
            "location" -> return location(args[0].toDouble(), args[1].toDouble())
            "shot" -> return shot(File(args.first()))
            "sound" -> return testhost.HostRoom.make(args.firstOrNull()?.let(::File))
            "notify" -> return testhost.HostBinder.notify(args[0], args[1], args.drop(2).joinToString(" "))
            "allow" -> allow()
            else -> return "actions: show, open NAME [ARG=VALUE ...], tap TEXT, type LABEL=VALUE, back, notifications, " +
                "act N [LABEL [TEXT]], grant PERMISSION ..., location LAT LON, shot FILE, sound [FILE.wav], " +
                "notify PACKAGE TITLE TEXT, allow\n"
        }
        settle()
        return (answer?.let { "$it\n" } ?: "") + show()
    }

    private val top get() = stack.last().get()

    /** Lets the app run a moment, then opens the app's activities it started, as Android would. */
    private fun settle() {
        start.pump(400)
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val cls = intent.component?.className?.let { runCatching { Class.forName(it, false, app.classLoader) }.getOrNull() }
            if (cls == null || intent.component?.packageName != app.packageName) continue
            val same = stack.lastOrNull { it.get().javaClass == cls }
            if (same != null && cls == MainActivity::class.java) {
                while (stack.last() !== same) close()
                same.newIntent(intent)
            } else {
                stack.last().pause().stop()
                @Suppress("UNCHECKED_CAST")
                stack += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
            }
            start.pump(400)
        }
        while (stack.size > 1 && top.isFinishing) close()
    }

    /** Closes the top activity; the one below comes back. */
    private fun close() {
        dialogs(top).forEach(Dialog::dismiss) // its windows go with it
        stack.removeAt(stack.lastIndex).pause().stop().destroy()
        stack.last().restart().resume()
        start.pump(200)
    }

    /** The dialogs shown over [activity]. */
    private fun dialogs(activity: Activity): List<Dialog> = ShadowDialog.getShownDialogs().filter { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    }

    /** The window the owner sees: a dialog shown over the top activity, else the activity's. */
    private fun window(): View = dialogs(top).lastOrNull()?.window?.decorView ?: top.window.decorView

    /** The visible texts in order: `[button]`, `[on]`/`[off]` switches and checkboxes, `{hint: text}` fields. */
    fun show(): String {
        val out = StringBuilder("== ${top.javaClass.simpleName}" +
            ((top as? MainActivity)?.nav?.currentDestination?.let { " / " + app.resources.getResourceEntryName(it.id) } ?: "") + "\n")
        fun walk(v: View) {
            if (!v.isShown) return
            when (v) {
                is EditText -> out.append("{${v.hint ?: ""}: ${v.text}}\n")
                is CompoundButton -> out.append("[${if (v.isChecked) "on" else "off"}] ${v.text}\n")
                is Button -> out.append("[${v.text}]\n")
                is TextView -> if (v.text.isNotBlank()) out.append("${v.text}\n")
                is Toolbar -> {
                    (0 until v.childCount).map(v::getChildAt).filter { it !is ActionMenuView }.forEach(::walk)
                    v.menu.forEach { if (it.isVisible) out.append("[${it.title}]\n") }
                }
                is ViewGroup -> (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
                else -> if (v.isClickable && v.contentDescription != null) out.append("[${v.contentDescription}]\n")
            }
        }
        walk(window())
        return out.toString()
    }

    /** A nav-graph destination by its name, with its arguments, opened as the app navigates. */
    private fun open(name: String, args: Map<String, String>): String? {
        while (stack.size > 1 && top !is MainActivity) close()
        if (top !is MainActivity || top.isFinishing) {
            stack.removeAt(stack.lastIndex).pause().stop().destroy()
            stack += Robolectric.buildActivity(MainActivity::class.java, start.activity.intent).setup() // the launcher's
            start.pump(400)
        }
        val main = top as MainActivity
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val dest = main.nav.graph.findNode(id) ?: return "no screen $name"
        val bundle = Bundle()
        args.forEach { (k, v) -> dest.arguments[k]?.type?.let { t -> t.put(bundle, k, t.parseValue(v)) } ?: bundle.putString(k, v) }
        main.nav.navigate(id, bundle)
        return null
    }

    /** The shown views in order. */
    private fun views(v: View = window()): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Clicks the view showing [label] (a switch's row: its switch; else the view or the row that takes the click),
     * the first one that takes a touch where several show it (a heading and its row).
     */
    private fun tap(label: String): String? {
        val all = views()
        fun target(shown: View): View {
            val row = generateSequence(shown.parent as? ViewGroup) { it.parent as? ViewGroup }.take(2)
                .firstOrNull { g -> views(g).count { it is CompoundButton } == 1 }
            val pick = if (shown is CompoundButton || shown.isClickable) shown
                else row?.let { views(it).first { v -> v is CompoundButton } } ?: shown
            // a view that takes no touch passes it to the row around it
            return generateSequence(pick) { it.parent as? View }.firstOrNull { it.isClickable } ?: pick
        }
        val shown = (all.filter { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
            .ifEmpty { all.filter { (it as? TextView)?.text?.toString().equals(label, true) } }).map(::target)
        val target = shown.firstOrNull { it.isClickable } ?: shown.firstOrNull() ?: run { // a toolbar's overflow item
            val (bar, item) = all.filterIsInstance<Toolbar>().firstNotNullOfOrNull { t ->
                t.menu.children.firstOrNull { it.isVisible && it.title.toString() == label }?.let { t to it }
            } ?: return "nothing shows \"$label\""
            bar.menu.performIdentifierAction(item.itemId, 0)
            return null
        }
        target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), true)
        target.performClick()
        return null
    }

    /** Types [value] into the field whose hint (or label before it) is [label]. */
    private fun type(label: String, value: String): String? {
        var before: CharSequence? = null
        for (v in views()) {
            if (v is EditText && (v.hint?.toString() == label || before?.toString() == label ||
                    (v.parent?.parent as? TextInputLayout)?.hint?.toString() == label)) {
                v.requestFocus()
                v.setText(value)
                return null
            }
            if (v is TextView && v !is EditText) before = v.text
        }
        return "no field \"$label\""
    }

    /** Back: a shown dialog closes, else the top activity handles it (an activity that finishes is closed). */
    private fun back(): String? {
        dialogs(top).lastOrNull()?.let { it.cancel(); return null }
        (top as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: top.finish()
        return null
    }

    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /** The app's posted notifications, numbered, with their action labels; then other apps' ([testhost.HostBinder]). */
    private fun notifications(): String = nm.activeNotifications.withIndex().joinToString("") { (n, s) ->
        val e = s.notification.extras
        "${n + 1}. ${e.getCharSequence(NotificationCompat.EXTRA_TITLE) ?: ""} | ${e.getCharSequence(NotificationCompat.EXTRA_TEXT) ?: ""}" +
            s.notification.actions.orEmpty().joinToString("") { "  [${it.title}]" } + "\n"
    }.ifEmpty { "no notifications\n" } + testhost.HostBinder.shade()

    /** Fires notification [n]'s action [label] (with [text] for a reply field) or, with no label, its content intent. */
    private fun act(n: Int, label: String?, text: String): String? {
        val s = nm.activeNotifications.getOrNull(n - 1) ?: return "no notification $n"
        if (label == null) {
            s.notification.contentIntent?.send() ?: return "notification $n opens nothing"
            if (s.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(s.tag, s.id)
            return null
        }
        val action = s.notification.actions.orEmpty().firstOrNull { it.title.toString() == label } ?: return "no action \"$label\""
        val inputs = action.remoteInputs.orEmpty()
        if (inputs.isEmpty()) action.actionIntent.send()
        else {
            val fill = Intent()
            RemoteInput.addResultsToIntent(inputs, fill, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, text) } })
            action.actionIntent.send(app, 0, fill)
        }
        return null
    }

    /**
     * Allow on the system's dialog: a runtime permission (`ACCESS_FINE_LOCATION` or its full name), answered to the
     * activity that asked; or a special access: `notification_listener`, `dnd`, `accessibility`.
     */
    private fun grant(name: String): String {
        val r = app.contentResolver
        fun components(permission: String) = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES)
            .services.orEmpty().filter { it.permission == permission }.map { ComponentName(it.packageName, it.name).flattenToString() }
        fun add(key: String, permission: String) = Settings.Secure.putString(r, key,
            (Settings.Secure.getString(r, key).orEmpty().split(':').filter(String::isNotEmpty) + components(permission)).distinct().joinToString(":"))
        when (name) {
            "notification_listener" -> add("enabled_notification_listeners", Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE)
            "dnd" -> shadowOf(nm).setNotificationPolicyAccessGranted(true)
            "accessibility" -> {
                add(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, Manifest.permission.BIND_ACCESSIBILITY_SERVICE)
                Settings.Secure.putInt(r, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            }
            else -> {
                val permission = if ('.' in name) name else "android.permission.$name"
                shadowOf(app).grantPermissions(permission)
                val asked = shadowOf(top).lastRequestedPermission
                if (asked != null && asked !== answered && permission in asked.requestedPermissions) {
                    answered = asked
                    top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions
                        .map { app.checkSelfPermission(it) }.toIntArray())
                }
            }
        }
        settle()
        return "granted $name"
    }

    /** Allow on Android's screen-share consent: the projection's token ([testhost.HostScreen]) to the activity that asked. */
    private fun allow(): String? {
        val asked = shadowOf(top).peekNextStartedActivityForResult()
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component
        if (asked == null || asked.intent.component != consent) return "nothing asks to share the screen"
        shadowOf(top).nextStartedActivityForResult
        shadowOf(top).receiveResult(asked.intent, Activity.RESULT_OK, testhost.HostScreen.consent())
        return null
    }

    /** A GPS fix on the host's LocationManager (the phone's GPS): location on, the fix delivered to its listeners. */
    private fun location(lat: Double, lon: Double): String {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        settle()
        return "location $lat $lon\n"
    }

    /** The window drawn to [file] (.png added where missing), as run/start --screens draws. */
    private fun shot(file: File): String {
        val out = if (file.name.endsWith(".png")) file else File(file.path + ".png")
        val view = window()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.absoluteFile.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "${out.absolutePath}\n"
    }
}
