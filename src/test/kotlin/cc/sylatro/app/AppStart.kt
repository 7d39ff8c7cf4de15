package cc.sylatro.app

import android.content.Intent
import android.os.Looper
import cc.sylatro.app.core.Connection
import cc.sylatro.app.ui.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL

/**
 * The program's start as Android runs it, for the tests: the application ([BridgeApp]) is created,
 * the owner has added an agent and left the listener on, the launcher opens [MainActivity], whose
 * resume starts [BridgeService], and the listener binds the tailnet address of the test network
 * (run/netns). Calls then go over HTTP, as an agent's would.
 */
class AppStart private constructor(
    val app: BridgeApp,
    val key: String,
    private val service: ServiceController<BridgeService>,
) : AutoCloseable {
    val base: String get() = app.listener.value.let { "http://${it.boundTo.first()}:${it.port}" }

    /** An HTTP call with the agent's key ([key] null: none); the status and the body. */
    fun call(method: String, path: String, body: String? = null, key: String? = this.key): Pair<Int, String> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (key != null) c.setRequestProperty("Authorization", "Bearer $key")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
        return c.responseCode to text.orEmpty()
    }

    fun json(method: String, path: String, body: String? = null): JSONObject {
        val (status, text) = call(method, path, body)
        check(status in 200..299) { "$method $path: $status $text" }
        return JSONObject(text)
    }

    /** Stops the service, and with it the listener, as Android does when the owner pauses it. */
    override fun close() {
        service.destroy()
    }

    companion object {
        fun start(): AppStart {
            val app = RuntimeEnvironment.getApplication() as BridgeApp
            val (_, key) = app.agents.add("Tester", Connection.DIRECT)
            app.settings.listenerEnabled = true
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity::class.java)
            Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
            val started = checkNotNull(shadowOf(app).nextStartedService) { "MainActivity started no service" }
            val service = Robolectric.buildService(BridgeService::class.java, started).create().startCommand(0, 1)
            waitFor { app.listener.value.running && app.listener.value.boundTo.isNotEmpty() }
            return AppStart(app, key, service)
        }

        /** Runs the main looper until [done] holds (background work runs on its own threads). */
        fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
