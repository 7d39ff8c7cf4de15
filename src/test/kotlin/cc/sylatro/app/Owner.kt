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
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.view.children
import androidx.core.view.forEach
import cc.sylatro.app.ui.MainActivity
import com.google.android.material.snackbar.Snackbar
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
import org.robolectric.shadows.ShadowToast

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
    /** Android's document picker, open for the activity that asked (its request), until [pick] answers it. */
    private var picking: Pair<Activity, Intent>? = null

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
        toast()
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
            "share" -> share(args[0], args.getOrNull(1)?.toInt())?.let { return "$it\n" }
            "pick" -> pick(File(args.joinToString(" ")))
            else -> return "actions: show, open NAME [ARG=VALUE ...], tap TEXT[#N], type LABEL=VALUE, back, notifications, " +
                "act N [LABEL [TEXT]], grant PERMISSION ..., location LAT LON, shot FILE, sound [FILE.wav], " +
                "notify PACKAGE TITLE TEXT, allow, share TEXT|FILE [N], pick FILE\n"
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
            if (cls == null || intent.component?.packageName != app.packageName) {
                if (intent.action == Intent.ACTION_OPEN_DOCUMENT || intent.action == Intent.ACTION_GET_CONTENT) picking = top to intent
                continue
            }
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

    /**
     * The visible texts in order: `[button]`, `[on]`/`[off]` switches and checkboxes, `{hint: text}` fields, then the
     * snackbar and toast on screen (`(snackbar) text`, `(toast) text`); Android's file picker when it is open.
     */
    fun show(): String {
        if (picking != null) return "== Android's file picker: pick FILE (back cancels it)\n"
        val out = StringBuilder("== ${top.javaClass.simpleName}" +
            ((top as? MainActivity)?.nav?.currentDestination?.let { " / " + app.resources.getResourceEntryName(it.id) } ?: "") + "\n")
        fun walk(v: View) {
            if (!v.isShown) return
            when (v) {
                is EditText -> out.append("{${v.hint ?: ""}: ${v.text}}\n")
                is CompoundButton -> out.append("[${if (v.isChecked) "on" else "off"}] ${v.text}\n")
                is CheckedTextView -> out.append("[${if (v.isChecked) "on" else "off"}] ${v.text}\n") // a dialog's choice
                is Button -> out.append("[${v.text}]\n")
                is TextView -> if (v.text.isNotBlank()) out.append("${v.text}\n")
                is Toolbar -> {
                    (0 until v.childCount).map(v::getChildAt).filter { it !is ActionMenuView }.forEach(::walk)
                    v.menu.forEach { if (it.isVisible) out.append("[${it.title}]\n") }
                }
                is Snackbar.SnackbarLayout -> { out.append("(snackbar) "); (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
                is ViewGroup -> (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
                else -> if (v.isClickable && v.contentDescription != null) out.append("[${v.contentDescription}]\n")
            }
        }
        walk(window())
        toast()?.let { out.append("(toast) $it\n") }
        return out.toString()
    }

    /** The latest toast and when it was first seen: it is on screen for its duration from then. */
    private var toastSeen: Pair<Toast, Long>? = null

    /** The toast's text while it is on screen. */
    private fun toast(): String? {
        val latest = ShadowToast.getLatestToast() ?: return null
        if (toastSeen?.first !== latest) toastSeen = latest to SystemClock.uptimeMillis()
        val shown = SystemClock.uptimeMillis() - toastSeen!!.second < if (latest.duration == Toast.LENGTH_LONG) 3_500 else 2_000
        return ShadowToast.getTextOfLatestToast().takeIf { shown && !shadowOf(latest).isCancelled }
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
     * Clicks the view showing [label] (a switch's row: its switch; a list's item (a dialog's list): the list's item
     * click; else the view or the row that takes the click), the first one that takes a touch where several show it
     * (a heading and its row), or with `TEXT#N` the Nth. A list item with lines is found by its first line too.
     */
    private fun tap(label: String): String? {
        val all = views()
        val (text, n) = Regex("(.*)#(\\d+)").matchEntire(label)?.destructured?.let { (t, n) -> t to n.toInt() } ?: (label to 1)
        fun target(shown: View): View {
            generateSequence(shown) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }?.let { return it }
            val row = generateSequence(shown.parent as? ViewGroup) { it.parent as? ViewGroup }.take(2)
                .firstOrNull { g -> views(g).count { it is CompoundButton } == 1 }
            val pick = if (shown is CompoundButton || shown.isClickable) shown
                else row?.let { views(it).first { v -> v is CompoundButton } } ?: shown
            // a view that takes no touch passes it to the row around it
            return generateSequence(pick) { it.parent as? View }.firstOrNull { it.isClickable } ?: pick
        }
        val shown = (all.filter { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            .ifEmpty { all.filter { (it as? TextView)?.text?.toString().equals(text, true) } }
            .ifEmpty { all.filter { (it as? TextView)?.text?.lines()?.first() == text } }).map(::target).distinct()
        val target = (shown.filter { it.isClickable || it.parent is AdapterView<*> }.ifEmpty { shown }).getOrNull(n - 1) ?: run {
            val (bar, item) = all.filterIsInstance<Toolbar>().firstNotNullOfOrNull { t -> // a toolbar's overflow item
                t.menu.children.firstOrNull { it.isVisible && it.title.toString() == text }?.let { t to it }
            } ?: return "nothing shows \"$label\""
            bar.menu.performIdentifierAction(item.itemId, 0)
            return null
        }
        target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), true)
        val list = target.parent as? AdapterView<*>
        if (list == null) target.performClick()
        else list.getPositionForView(target).let { list.performItemClick(target, it, list.getItemIdAtPosition(it)) }
        return null
    }

    /** Types [value] into the field whose hint (or label before it) is [label]. */
    private fun type(label: String, value: String): String? {
        var before: CharSequence? = null
        for (v in views()) {
            if (v is EditText && (v.hint?.toString() == label || before?.toString() == label ||
                    (v.parent?.parent as? TextInputLayout)?.hint?.toString() == label)) {
                v.requestFocus()
                if (v is AutoCompleteTextView && v.adapter != null) return choose(v, value)
                v.setText(value)
                return null
            }
            if (v is TextView && v !is EditText) before = v.text
        }
        return "no field \"$label\""
    }

    /** Picks [value] in an exposed dropdown menu as a finger does: the menu's list opens and its item is tapped. */
    private fun choose(field: AutoCompleteTextView, value: String): String? {
        val at = (0 until field.adapter.count).firstOrNull { field.adapter.getItem(it).toString() == value }
            ?: return "no \"$value\" in the list"
        field.showDropDown()
        start.pump(200) // the list lays out its items
        val list = (AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(field) as ListPopupWindow)
            .listView ?: return "the list did not open"
        list.performItemClick(list.getChildAt(at - list.firstVisiblePosition) ?: list.adapter.getView(at, null, list), at, list.getItemIdAtPosition(at))
        return null
    }

    /** Back: Android's file picker or a shown dialog closes, else the top activity handles it (an activity that finishes is closed). */
    private fun back(): String? {
        if (picking != null) return pick(null)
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
            "wireless_debugging" -> return wirelessDebugging()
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

    /**
     * Developer options and Wireless debugging switched on, as the owner does in Settings (the phone's ADB daemon,
     * testhost.AdbDaemon, then serves), and the code "Pair device with pairing code" shows.
     */
    private fun wirelessDebugging(): String {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        start.pumpUntil(5_000) { testhost.AdbDaemon.pairingCode != null }
        settle()
        return testhost.AdbDaemon.pairingCode?.let { "granted wireless_debugging: pairing code $it" }
            ?: "no ADB daemon answers (run/netns starts its stand-in)"
    }

    /**
     * Another app's share through the system's share sheet: [what] as text, or a file of the host's (a content Uri
     * with its type, testhost.HostFiles) when it names one, sent to the app's share target [n] as the sheet lists
     * them (the list is the answer while several fit and none is named; else null).
     */
    private fun share(what: String, n: Int?): String? {
        val file = File(what).takeIf { it.isFile }
        val send = Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (file == null) send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, what)
        else testhost.HostFiles.uri(file).let {
            send.setType(app.contentResolver.getType(it)).putExtra(Intent.EXTRA_STREAM, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val targets = app.packageManager.queryIntentActivities(send, 0).map { it.activityInfo }
        val target = targets.getOrNull((n ?: targets.size.takeIf { it == 1 } ?: 0) - 1) ?: return "the share sheet shows " +
            targets.withIndex().joinToString { (i, t) -> "${i + 1}. ${t.loadLabel(app.packageManager)} (${t.name.substringAfterLast('.')})" } + ": share TEXT|FILE N"
        app.startActivity(send.setClassName(target.packageName, target.name))
        return null
    }

    /** Answers Android's document picker the app opened with [file] (a content Uri, testhost.HostFiles); null: cancelled. */
    private fun pick(file: File?): String? {
        val (activity, asked) = picking ?: return "no file picker is open"
        if (file != null && !file.isFile) return "no file $file"
        picking = null
        val data = file?.let { Intent().setData(testhost.HostFiles.uri(it)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        shadowOf(activity).receiveResult(asked, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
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
