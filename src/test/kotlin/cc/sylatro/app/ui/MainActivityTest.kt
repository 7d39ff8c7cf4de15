package cc.sylatro.app.ui

import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.core.Connection
import cc.sylatro.app.interact.Draft
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.texts
import cc.sylatro.app.ui.home.HomeFragment
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The owner's screens from the launcher start, on the running app. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: BridgeApp = RuntimeEnvironment.getApplication() as BridgeApp

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            .also { ShadowLooper.idleMainLooper() }
    }

    private fun current(activity: MainActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    @Test
    fun homeShowsTheListenerAndTheAgentsAndPausesTheListener() {
        // The registry call the add-agent wizard makes (AddAgentViewModel.createAgent).
        app.agents.add("Garden bot", Connection.DIRECT)
        app.settings.listenerEnabled = true
        val activity = launch()

        assertTrue(activity.binding.bottomNav.isVisible)
        assertEquals(R.id.home, activity.nav.currentDestination?.id)
        val home = current(activity) as HomeFragment
        val shown = texts(home.requireView())
        assertTrue(shown.toString(), "Garden bot" in shown)
        assertTrue(shown.toString(), app.getString(R.string.home_pause) in shown)
        assertFalse(shown.toString(), app.getString(R.string.home_state_paused) in shown)

        home.requireView().findViewById<View>(R.id.resume).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // renders are spaced 300 ms apart
        assertFalse(app.settings.listenerEnabled)
        assertTrue(texts(home.requireView()).contains(app.getString(R.string.home_state_paused)))
    }

    @Test
    fun everyDestinationOpensFromTheGraph() {
        val (agent, _) = app.agents.add("Garden bot", Connection.DIRECT)
        val question = app.interactions.create(agent.id, agent.name,
            Draft(IKind.QUESTION, "Water the plants?", null, emptyList(), "normal", false, 600, null, null, null), null)
        val values = mapOf("agentId" to agent.id, "interactionId" to question.id, "kind" to "bug", "screen" to "home")
        var activity = launch()
        val failed = ArrayList<String>()
        for (dest in activity.nav.graph) {
            val name = app.resources.getResourceEntryName(dest.id)
            val args = bundleOf(*dest.arguments.filter { !it.value.isDefaultValuePresent && !it.value.isNullable }
                .map { (arg, _) -> arg to values.getValue(arg) }.toTypedArray())
            try {
                activity.nav.navigate(dest.id, args)
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the screen's first timed refreshes too
                if (activity.nav.currentDestination?.id != dest.id || current(activity)?.view == null) failed += "$name: not shown"
            } catch (e: Throwable) {
                failed += "$name: $e\n  " + e.stackTrace.take(6).joinToString("\n  ")
                activity = launch()
            }
        }
        assertEquals(failed.joinToString("\n"), 0, failed.size)
        assertTrue(activity.nav.graph.count() > 20)
    }
}
