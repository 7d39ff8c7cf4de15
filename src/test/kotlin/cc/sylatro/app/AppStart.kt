package cc.sylatro.app

import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import cc.sylatro.app.core.Net
import cc.sylatro.app.ui.MainActivity
import com.google.mlkit.common.internal.MlKitInitProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The program's start as Android makes it, hosted by Robolectric: the application ([BridgeApp], created by the
 * test runner from the manifest), the owner's setup through the app's own code (listener on, one agent added as
 * the owner adds one), the launcher activity, whose onResume starts [BridgeService], and the services it starts.
 * [AppHost] (the README's start command) and the jobs' tests begin here. Run inside the test network (run/netns),
 * the listener finds the tailnet address on the loopback and binds it.
 */
class AppStart private constructor(
    val app: BridgeApp,
    val activity: ActivityController<MainActivity>,
    /** The agent added at the start, and its key (`Authorization: Bearer <key>`). */
    val agent: Policy.Agent,
    val key: String,
) : AutoCloseable {
    /** The services started so far, by class name, as Android keeps them: one instance each until stopped. */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    /** The running listener service, if it has been started. */
    val service: BridgeService? get() = services[BridgeService::class.java.name]?.get() as BridgeService?

    /** The listener's address on the tailnet, IPv4 first (`http://100.64.0.1:8734`), null while it binds nothing. */
    val baseUrl: String?
        get() = app.listener.value.let { s ->
            val host = s.boundTo.firstOrNull { !Net.isIpv6(it) } ?: s.boundTo.firstOrNull() ?: return null
            "http://${if (Net.isIpv6(host)) "[$host]" else host}:${s.port}"
        }

    /**
     * Does what Android does with the services the app started or stopped since the last call: creates a started
     * service (once) and delivers each start to it; destroys one stopped by the app or by itself.
     */
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, 0)
            else {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name, true, app.classLoader) as Class<Service>
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, 0)
            }
        }
        while (true) {
            val name = shadow.nextStoppedService?.component?.className ?: break
            services.remove(name)?.destroy()
        }
        services.entries.removeAll { (_, c) ->
            shadowOf(c.get()).isStoppedBySelf.also { stopped -> if (stopped) c.destroy() }
        }
    }

    /**
     * Does what Android's alarm service does when an alarm's time comes (Robolectric's only records them): fires
     * each alarm the app set that is due, an RTC one by the wall clock the app reads, an elapsed one by [SystemClock].
     */
    fun runAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun clock(type: Int) =
            if (type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        alarms.scheduledAlarms.filter { it.triggerAtMs <= clock(it.type) }
            .forEach { if (it in alarms.scheduledAlarms) alarms.fireAlarm(it) }
    }

    /**
     * Runs the app for [ms] of real time: the main looper runs what is due, its clock following the real one, the
     * alarms that are due go off ([runAlarms]) and started services are run ([runServices]). Must be called on the
     * main (test) thread.
     */
    fun pump(ms: Long) {
        val end = now() + ms
        do {
            Thread.sleep((end - now()).coerceIn(0, 10))
            val t = now()
            val step = t - lastPump
            lastPump = t
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.coerceAtLeast(0)))
            runAlarms()
            runServices()
        } while (now() < end)
    }

    /** [pumpUntil] for a test: fails when [done] does not hold within [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) = check(pumpUntil(timeoutMs, done)) { "timed out" }

    /** Pumps until [done] holds or [timeoutMs] has passed; returns [done]'s last answer. */
    fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = now() + timeoutMs
        while (!done()) {
            if (now() >= end) return false
            pump(20)
        }
        return true
    }

    /**
     * Runs [block] on another thread while this one pumps the app (the app's code may post to the main looper);
     * called off the main thread, where a test's own thread already waits while the main one pumps, runs it there.
     */
    fun <T> offMain(timeoutMs: Long = 30_000, block: () -> T): T {
        if (Looper.myLooper() != Looper.getMainLooper()) return block()
        val pool = Executors.newSingleThreadExecutor()
        try {
            val result = pool.submit(Callable(block))
            pumpUntil(timeoutMs) { result.isDone }
            return result.get(0, TimeUnit.MILLISECONDS)
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Calls the listener as an agent would, with the start's agent's key ([key] null: none) and any other [headers];
     * the status and body.
     */
    fun call(
        method: String, path: String, body: String? = null, key: String? = this.key,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> = offMain {
        val base = checkNotNull(baseUrl) { "the listener binds no address: ${app.listener.value}" }
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        if (key != null) c.setRequestProperty("Authorization", "Bearer $key")
        headers.forEach(c::setRequestProperty)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)).decodeToString()
    }

    /** [call] for a JSON reply that must succeed. */
    fun json(method: String, path: String, body: String? = null): JSONObject {
        val (status, text) = call(method, path, body)
        check(status in 200..299) { "$method $path: $status $text" }
        return JSONObject(text)
    }

    /** Stops what the start started: the services (the listener with its service), then the activity. */
    override fun close() {
        runCatching { WorkManager.getInstance(app).cancelAllWork() }
        services.values.reversed().forEach { runCatching { it.destroy() } }
        services.clear()
        runCatching { activity.pause().stop().destroy() }
    }

    companion object {
        private var lastPump = now()

        /** The real time: [Instant] is read past Robolectric's clock. */
        private fun now(): Long = Instant.now().toEpochMilli()

        /** The phone is online: its Wi-Fi (HostNetwork) has internet, and (as Android does at once) each network callback hears of it. */
        fun networkUp(app: BridgeApp) {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val net = cm.activeNetwork ?: return
            val caps = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
            shadowOf(cm).setNetworkCapabilities(net, caps)
            shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(net); it.onCapabilitiesChanged(net, caps) }
        }

        /**
         * What Android runs beside the app and Robolectric lacks: a network with internet, told to the app's
         * callbacks; WorkManager for this app's process (androidx.startup's provider starts it on a phone;
         * Robolectric runs no providers and keeps the last test's instance); ML Kit's init provider; the phone's
         * ADB daemon (run/netns starts its stand-in) joined to this app's Android; the system settings and battery a
         * phone has (HostPhone); its rear and front cameras (HostCamera) and video decoder (HostVideo); its sensors
         * (HostSensors), Health Connect (HostHealth) and media store (HostMedia); its files as other apps hand them
         * over (HostFiles); the Tailscale app, installed (the test network stands in for its tailnet); the room its
         * microphone hears (HostRoom) and its default ringtone (HostRingtone). The TTS engine, the media recorder, the
         * speech recogniser and the cameras' sessions and image readers are the host's shadows (robolectric.properties).
         * The system binds the accessibility services and notification listener the owner enables (HostBinder).
         */
        private fun hostServices(app: BridgeApp) {
            networkUp(app)
            testhost.HostPhone.install(app)
            testhost.HostCamera.install(app)
            testhost.HostVideo.install()
            testhost.HostSensors.install(app)
            testhost.HostHealth.install()
            testhost.HostMedia.install()
            testhost.HostFiles.install()
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.tailscale.ipn"
                applicationInfo = ApplicationInfo().also { it.packageName = packageName }
            })
            WorkManagerImpl.setDelegate(null)
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
            // once per process: the sandbox keeps ML Kit's context from an earlier start, which refuses a second one
            runCatching { Robolectric.setupContentProvider(MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider") }
            testhost.AdbDaemon.install(app)
            testhost.HostRoom.install()
            testhost.HostRingtone.install(app)
            testhost.HostBinder.install(app)
        }

        /**
         * Starts the program: the owner turns the listener on and adds [agentName] (a direct agent, as
         * `Policy.addAgent`), the launcher opens [MainActivity], and the services it starts run. Waits up to
         * [timeoutMs] for the listener to listen; whether it does is in `app.listener`. The phone's keystore and
         * Wi-Fi network are the host's part: their stand-ins (testhost) are put in place first.
         */
        fun start(agentName: String = "Tester", timeoutMs: Long = 30_000): AppStart {
            testhost.AndroidKeyStore.install()
            val app = RuntimeEnvironment.getApplication() as BridgeApp
            testhost.HostNetwork.install(app)
            hostServices(app)
            app.settings.listenerEnabled = true
            val (agent, key) = app.policy.addAgent(agentName)
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity::class.java)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
            lastPump = now()
            return AppStart(app, activity, agent, key).apply {
                runServices()
                pumpUntil(timeoutMs) { app.listener.value.listening }
            }
        }
    }
}

/** The texts a screen shows, [v] and its children, as the owner reads them. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The view showing [label] among [this] and its children: what the owner taps. */
fun View.find(label: String): View? = if (this is TextView && text.toString() == label) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(label) } }
