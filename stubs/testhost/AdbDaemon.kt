/*
 * Stand-in for the phone's side of its ADB daemon, which the Robolectric host lacks: the daemon itself is the
 * test network's stand-in (stubs/testnet/adbd.py, on the phone's loopback); this joins it to the host's Android.
 * It announces the daemon's Wireless-debugging services through Android's network service discovery (the app's
 * mDNS lookups find the pairing and connect ports there), holds the pairing code the Wireless-debugging dialog
 * shows, and applies each change the daemon's commands make to Android's state (settings, app ops, permissions,
 * the battery allow-list, notification listener and Do Not Disturb access), so the app reads back what a grant set.
 * Robolectric's shadows are reached by reflection: this file is compiled with the main sources, Robolectric only
 * with the tests. The host starts it for each app it starts (src/test).
 */
package testhost

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.PowerManager
import android.provider.Settings
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONObject

object AdbDaemon {
    private const val SYSTEM_PORT = 5039

    /** The code Android's "Pair device with pairing code" dialog shows; null until the daemon is reached. */
    @Volatile var pairingCode: String? = null
        private set

    /** The daemon's services by mDNS type ("adb-tls-pairing" → port). */
    private val services = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private val told: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    @Volatile private var socket: Socket? = null

    /** Joins the daemon to [app]'s Android (as the phone starts); false when no daemon answers. */
    fun install(app: Application): Boolean {
        socket?.let { runCatching { it.close() } }
        services.clear(); told.clear(); pairingCode = null
        val s = runCatching { Socket().apply { connect(InetSocketAddress("127.0.0.1", SYSTEM_PORT), 2000) } }
            .getOrNull() ?: return false
        socket = s
        s.getOutputStream().write("hello\n".toByteArray())
        val lines = s.getInputStream().bufferedReader()
        Thread({
            runCatching {
                while (true) {
                    val line = lines.readLine() ?: break
                    val answer = runCatching { apply(app, JSONObject(line)) }.getOrElse { JSONObject().put("error", it.toString()) }
                    s.getOutputStream().write((answer.toString() + "\n").toByteArray())
                }
            }
        }, "adbd-host").apply { isDaemon = true; start() }
        Thread({
            while (socket === s) { runCatching { announce(app) }; Thread.sleep(100) }
        }, "adbd-nsd").apply { isDaemon = true; start() }
        return true
    }

    /** Tells the app's discovery and resolve listeners about the daemon's services. */
    private fun announce(app: Application) {
        val nsd = app.getSystemService(NsdManager::class.java) ?: return
        val shadow = shadow(nsd)
        for ((type, port) in services) {
            val fullType = "_$type._tcp"
            @Suppress("UNCHECKED_CAST")
            val listeners = call(shadow, "getDiscoveryListeners", fullType) as List<NsdManager.DiscoveryListener>? ?: emptyList()
            for (l in listeners) if (told.add(l)) l.onServiceFound(NsdServiceInfo().apply {
                serviceName = "adb-sylatro-phone"; serviceType = fullType
            })
            val info = NsdServiceInfo().apply { serviceName = "adb-sylatro-phone"; serviceType = fullType }
            @Suppress("UNCHECKED_CAST")
            val resolving = call(shadow, "getResolveListeners", info) as List<NsdManager.ResolveListener>? ?: emptyList()
            for (r in resolving) if (told.add(r)) r.onServiceResolved(NsdServiceInfo().apply {
                serviceName = info.serviceName; serviceType = fullType
                host = InetAddress.getLoopbackAddress(); this.port = port
            })
        }
    }

    private fun apply(app: Application, c: JSONObject): JSONObject {
        val r = app.contentResolver
        val ok = JSONObject().put("ok", true)
        when (c.getString("kind")) {
            "service" -> services[c.getString("type")] = c.getInt("port")
            "code" -> pairingCode = c.getString("code")
            "get" -> return ok.put("value", namespace(c.getString("namespace"), r, c.getString("key"), null, false) ?: JSONObject.NULL)
            "setting" -> namespace(c.getString("namespace"), r, c.getString("key"), c.optString("value").takeIf { !c.isNull("value") }, true)
            "permission" -> if (c.getString("package") == app.packageName) {
                val perm = c.getString("permission")
                if (c.getBoolean("granted")) call(shadow(app), "grantPermissions", arrayOf(perm))
                else call(shadow(app), "denyPermissions", arrayOf(perm))
            }
            "appop" -> {
                val pkg = c.getString("package")
                val uid = runCatching { app.packageManager.getPackageUid(pkg, 0) }.getOrDefault(android.os.Process.myUid())
                val mode = when (c.getString("mode")) {
                    "allow" -> AppOpsManager.MODE_ALLOWED; "ignore" -> AppOpsManager.MODE_IGNORED
                    "deny" -> AppOpsManager.MODE_ERRORED; "foreground" -> AppOpsManager.MODE_FOREGROUND
                    else -> AppOpsManager.MODE_DEFAULT
                }
                val op = c.getString("op")
                call(shadow(app.getSystemService(AppOpsManager::class.java)), "setMode", op, uid, pkg, mode)
                if (pkg == app.packageName) when (op) {
                    "android:system_alert_window" -> call(Class.forName("org.robolectric.shadows.ShadowSettings"), "setCanDrawOverlays", mode == AppOpsManager.MODE_ALLOWED)
                    "android:request_install_packages" -> call(shadow(app.packageManager), "setCanRequestPackageInstalls", mode == AppOpsManager.MODE_ALLOWED)
                }
            }
            "deviceidle" -> call(shadow(app.getSystemService(PowerManager::class.java)), "setIgnoringBatteryOptimizations", c.getString("package"), c.getBoolean("on"))
            "dnd" -> if (c.getString("name") == app.packageName)
                call(shadow(app.getSystemService(NotificationManager::class.java)), "setNotificationPolicyAccessGranted", c.getBoolean("on"))
            "listener" -> {
                val name = c.getString("name")
                val component = ComponentName.unflattenFromString(name) ?: return ok
                val on = c.getBoolean("on")
                call(shadow(app.getSystemService(NotificationManager::class.java)), "setNotificationListenerAccessGranted", component, on)
                val list = Settings.Secure.getString(r, "enabled_notification_listeners").orEmpty().split(':')
                    .filter { it.isNotBlank() && ComponentName.unflattenFromString(it) != component }
                Settings.Secure.putString(r, "enabled_notification_listeners", (list + listOfNotNull(name.takeIf { on })).joinToString(":"))
            }
        }
        return ok
    }

    /** Reads (or, with [put], writes) a setting of the global, secure or system table. */
    private fun namespace(ns: String, r: android.content.ContentResolver, key: String, value: String?, put: Boolean): String? =
        when (ns) {
            "global" -> if (put) { Settings.Global.putString(r, key, value); null } else Settings.Global.getString(r, key)
            "secure" -> if (put) { Settings.Secure.putString(r, key, value); null } else Settings.Secure.getString(r, key)
            else -> if (put) { Settings.System.putString(r, key, value); null } else Settings.System.getString(r, key)
        }

    private fun shadow(o: Any): Any =
        Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Any::class.java).invoke(null, o)

    /** Calls the public (or protected) method [name] of [target] (a class: its static method) with [args]. */
    private fun call(target: Any, name: String, vararg args: Any?): Any? {
        val cls = target as? Class<*> ?: target.javaClass
        var k: Class<*>? = cls
        while (k != null) {
            for (m in k.declaredMethods) {
                if (m.name != name || m.parameterCount != args.size) continue
                val fits = m.parameterTypes.zip(args).all { (t, a) ->
                    a == null || box(t).isInstance(a)
                }
                if (!fits) continue
                m.isAccessible = true
                return m.invoke(if (target is Class<*>) null else target, *args)
            }
            k = k.superclass
        }
        error("no $name on ${cls.name}")
    }

    private fun box(t: Class<*>): Class<*> = when (t) {
        Int::class.javaPrimitiveType -> Int::class.javaObjectType
        Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
        Long::class.javaPrimitiveType -> Long::class.javaObjectType
        else -> t
    }
}
