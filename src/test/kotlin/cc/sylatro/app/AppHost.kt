package cc.sylatro.app

import android.content.Intent
import cc.sylatro.app.interact.Control
import cc.sylatro.app.interact.Draft
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.LinkActivity
import cc.sylatro.app.listen.WakeWordsActivity
import cc.sylatro.app.ownerapi.OwnerSetupActivity
import cc.sylatro.app.planned.OwnerToolsActivity
import cc.sylatro.app.planned.ShareActivity
import cc.sylatro.app.platform.ControlCenterActivity
import cc.sylatro.app.platform.ShareReceiveActivity
import cc.sylatro.app.relay.RelayActivity
import cc.sylatro.app.remoteview.LinkWebViewActivity
import cc.sylatro.app.schedule.ScheduleActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The program's start (run/start, `mvn -Pstart test`): Robolectric hosts the app as Android would run it
 * ([AppStart]), then it keeps serving until the process is killed. Not a test: the normal test runs leave it out.
 * `-Dsylatro.agent=<name>` names the agent added at the start (default "Agent"); the owner acts through [Owner]
 * (run/owner, on the socket `-Dsylatro.owner=<path>`). [screens] is the other start
 * (run/start --screens, `-Dtest=AppHost#screens -Dsylatro.screens=<dir>`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @Test
    fun serve() {
        val start = start()
        val socket = File(System.getProperty("sylatro.owner") ?: "target/owner.sock")
        val owner = Owner(start).listen(socket)
        println("sylatro: serving until killed; the owner's actions: run/owner (socket $socket)")
        while (true) {
            start.pump(100)
            owner.poll()
        }
    }

    /**
     * Renders every screen of the nav graph, opened as the app navigates to it, to <dir>/<screen>.png, then the
     * interactions screen's Applets tab and the app's other activities, each opened with the intent it gets (the
     * system's share sheet sends the share screens theirs): the window drawn by [Owner] with Robolectric's native
     * graphics; a dialog a nav-graph screen opens by itself to <dir>/<screen>_dialog.png.
     */
    @Test
    fun screens() {
        val dir = File(System.getProperty("sylatro.screens") ?: return)
        val start = start()
        val app = start.app
        val question = app.interactions.create(start.agent.id, start.agent.name,
            Draft(IKind.QUESTION, "Water the plants?", "The soil reads dry.", listOf(Control.Choice("when", "When?",
                listOf("Now", "Tonight")), Control.Text("note", "Note", null),
                Control.Link("forecast", "Forecast", "https://api.met.no/", null, "button")),
                "normal", false, 600, null, null, null), null)
        if (start.baseUrl != null) start.call("GET", "/v1/health") // a call of the agent's, for the logs' screens
        // a report of the agent's, for the reports' screens
        val report = if (start.baseUrl == null) -1L else
            start.json("POST", "/v1/feedback", """{"kind":"bug","description":"The torch stays on after the call"}""").getLong("id")
        val values = mapOf<String, Any>("agentId" to start.agent.id, "interactionId" to question.id, "kind" to "bug",
            "screen" to "home", "reportId" to report)
        dir.mkdirs()
        val owner = Owner(start)
        fun shoot(name: String, dialogApart: Boolean = false, open: () -> Unit) = runCatching {
            ShadowDialog.getShownDialogs().forEach { it.dismiss() } // an earlier screen's dialogs
            open()
            start.pump(1_100)
            // a dialog a nav-graph screen opens by itself is drawn on its own, then closed for the screen's own picture
            // (an activity shown as a dialog stays one picture)
            if (dialogApart && ShadowDialog.getShownDialogs().any { it.isShowing }) {
                owner.run(listOf("shot", File(dir, "${name}_dialog.png").path))
                ShadowDialog.getShownDialogs().forEach { it.dismiss() }
                start.pump(100)
            }
            owner.run(listOf("shot", File(dir, "$name.png").path))
        }.onFailure { println("sylatro: $name: $it") }
        // the agent's question opens itself (the app is in front): it opens now, before the first screen is drawn
        owner.run(listOf("show"))
        start.pumpUntil(5_000) { start.activity.get().nav.currentDestination?.id == R.id.interactionDetail }
        for (dest in start.activity.get().nav.graph) {
            val name = app.resources.getResourceEntryName(dest.id)
            val args = dest.arguments.keys.filter { it in values }.map { "$it=${values[it]}" }
            shoot(name, dialogApart = true) { owner.run(listOf("open", name) + args) }
        }
        shoot("interactions_applets") { owner.run(listOf("open", "interactions", "showApplets=true")) }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "The torch stays on")
        for (intent in listOf(Intent(share).setClass(app, ShareReceiveActivity::class.java),
                Intent(share).setClass(app, ShareActivity::class.java), Intent(app, OwnerToolsActivity::class.java),
                Intent(app, OwnerSetupActivity::class.java).putExtra("target", "remote_link"),
                Intent(app, WakeWordsActivity::class.java), Intent(app, LinkWebViewActivity::class.java),
                Intent(app, ScheduleActivity::class.java), LinkActivity.intent(app, question.id, "forecast"),
                Intent(app, ControlCenterActivity::class.java), Intent(app, RelayActivity::class.java))) {
            shoot(intent.component!!.className.substringAfterLast('.')) {
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                owner.run(listOf("show"))
            }
            owner.run(listOf("open", "home"))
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
