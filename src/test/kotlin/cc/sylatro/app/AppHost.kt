package cc.sylatro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.os.bundleOf
import cc.sylatro.app.interact.Control
import cc.sylatro.app.interact.Draft
import cc.sylatro.app.interact.IKind
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (run/start, `mvn -Pstart test`): Robolectric hosts the app as Android would run it
 * ([AppStart]), then it keeps serving until the process is killed. Not a test: the normal test runs leave it out.
 * `-Dsylatro.agent=<name>` names the agent added at the start (default "Agent"). [screens] is the other start
 * (run/start --screens, `-Dtest=AppHost#screens -Dsylatro.screens=<dir>`).
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun serve() {
        val start = start()
        println("sylatro: serving until killed")
        while (true) start.pump(1_000)
    }

    /**
     * Renders every screen of the nav graph, opened as the app navigates to it, to <dir>/<screen>.png: the window
     * drawn into a bitmap with Robolectric's native graphics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun screens() {
        val dir = File(System.getProperty("sylatro.screens") ?: return)
        val start = start()
        val app = start.app
        val question = app.interactions.create(start.agent.id, start.agent.name,
            Draft(IKind.QUESTION, "Water the plants?", "The soil reads dry.", listOf(Control.Choice("when", "When?",
                listOf("Now", "Tonight")), Control.Text("note", "Note", null)), "normal", false, 600, null, null, null), null)
        if (start.baseUrl != null) start.call("GET", "/v1/health") // a call of the agent's, for the logs' screens
        // a report of the agent's, for the reports' screens
        val report = if (start.baseUrl == null) -1L else
            start.json("POST", "/v1/feedback", """{"kind":"bug","description":"The torch stays on after the call"}""").getLong("id")
        val values = mapOf<String, Any>("agentId" to start.agent.id, "interactionId" to question.id, "kind" to "bug",
            "screen" to "home", "reportId" to report)
        dir.mkdirs()
        val activity = start.activity.get()
        for (dest in activity.nav.graph) {
            val name = app.resources.getResourceEntryName(dest.id)
            val args = dest.arguments.filter { it.key in values }.map { (arg, _) -> arg to values.getValue(arg) }
            runCatching {
                activity.nav.navigate(dest.id, bundleOf(*args.toTypedArray()))
                start.pump(1_500)
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.onFailure { println("sylatro: $name: $it") }
        }
        println("sylatro: screens in ${dir.absolutePath}")
    }

    /** Starts the program ([AppStart]) and prints where it listens and the agent's key. */
    private fun start(): AppStart {
        val start = AppStart.start(System.getProperty("sylatro.agent") ?: "Agent")
        val state = start.app.listener.value
        println("sylatro: the app runs (Robolectric, SDK ${android.os.Build.VERSION.SDK_INT}); listener: $state")
        val base = start.baseUrl
        if (base != null) {
            println("sylatro: listening on ${state.boundTo.joinToString { "${if (':' in it) "[$it]" else it}:${state.port}" }}")
            println("sylatro: agent ${start.agent.name} (${start.agent.id}), key ${start.key}")
            println("sylatro: try  ip netns exec ${System.getenv("SYLATRO_NETNS") ?: "sylatro"} " +
                "curl -H 'Authorization: Bearer ${start.key}' $base/v1/health")
        } else {
            println("sylatro: the listener binds no tailnet address yet (run it in the test network: run/start)")
        }
        return start
    }
}
