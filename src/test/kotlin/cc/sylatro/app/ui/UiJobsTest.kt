package cc.sylatro.app.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import cc.sylatro.app.AppStart
import cc.sylatro.app.R
import cc.sylatro.app.interact.Draft
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.find
import cc.sylatro.app.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The owner's screens on the running program, opened through the app's navigation. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {

    private fun open(run: AppStart, dest: Int, vararg args: Pair<String, Any?>): View {
        val activity = run.activity.get()
        activity.nav.navigate(dest, bundleOf(*args))
        run.pump(1_000)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    @Test
    fun addAgentShowsOneStepAtATime() = AppStart.start().use { run ->
        val v = open(run, R.id.addAgent)
        // One view of each step (name, connection, checks, setup prompt): the wizard shows one step.
        val steps = listOf(R.id.name_input, R.id.card_direct, R.id.check_listener, R.id.step_prompt)
        assertEquals(1, steps.count { v.findViewById<View>(it).isShown })
    }

    @Test
    fun firstRunFillsItsIntroAndTurnsItsPages() = AppStart.start().use { run ->
        val v = open(run, R.id.firstRun)
        // Robolectric draws no web page: the intro's filled template is read from the WebView.
        val intro = shadowOf(v.findViewById<WebView>(R.id.introWeb)).lastLoadDataWithBaseURL.data
        val ideas = v.resources.getStringArray(R.array.firstrun_ideas)
        assertTrue(intro, ideas.all { TextUtils.htmlEncode(it) in intro })
        v.findViewById<View>(R.id.next).performClick()
        run.pump(1_000)
        assertTrue(texts(v).contains(v.context.getString(R.string.firstrun_caps_heading)))
    }

    @Test
    fun theAppletsTabOpensByTap() = AppStart.start().use { run ->
        val v = open(run, R.id.interactions)
        (v.find(v.context.getString(R.string.nav_applets))!!.parent as View).performClick()
        run.pump(1_000)
        assertTrue(v.findViewById<View>(R.id.applets).isShown)
        assertFalse(v.findViewById<View>(R.id.inbox).isShown)
    }

    @Test
    fun aFreeFormCardOpensAsACardStack() = AppStart.start().use { run ->
        val card = run.app.interactions.create(run.agent.id, run.agent.name, Draft(IKind.HTML, "Pick a colour", null,
            emptyList(), "normal", false, 600, null, null, "<button>Red</button>"), null)
        val v = open(run, R.id.interactionDetail, "interactionId" to card.id)
        assertTrue(v.findViewById<ViewGroup>(R.id.card_frame).let { it.isShown && it.childCount > 0 })
        assertFalse(v.findViewById<View>(R.id.scroll).isShown)
    }

    @Test
    fun agentDetailShowsTheDaysFigures() = AppStart.start().use { run ->
        run.call("GET", "/v1/health")
        val v = open(run, R.id.agentDetail, "agentId" to run.agent.id)
        run.waitFor { v.findViewById<TextView>(R.id.stat_requests).text == "1" }
        run.waitFor { (v.findViewById<ViewGroup>(R.id.chips)?.childCount ?: 0) > 0 } // the call's row shows its chips
        assertEquals(listOf("1", v.context.getString(R.string.agents_stat_requests)),
            texts(v.findViewById(R.id.tile_requests)))
        assertTrue(texts(v).contains(run.agent.name))
    }

    @Test
    fun theLogSearchFollowsAnEditThatIsUndone() = AppStart.start().use { run ->
        run.call("GET", "/v1/health")
        val v = open(run, R.id.activity)
        run.waitFor { texts(v).any { "/v1/health" in it } }
        // A letter typed and deleted again before the search starts leaves the log unfiltered.
        v.findViewById<EditText>(R.id.search).apply { setText("zzz"); setText("") }
        run.pump(1_000)
        assertTrue(texts(v).any { "/v1/health" in it })
    }
}
