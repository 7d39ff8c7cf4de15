package cc.sylatro.app

import cc.sylatro.app.relay.RelayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The owner's hands on the running program (run/owner): a switch on its screen, a question answered from the shade;
 * a dialog's list, a toast and a dropdown menu.
 */
@RunWith(RobolectricTestRunner::class)
class OwnerTest {
    @Test
    fun theOwnerSwitchesQuestionsOnAndAnswersOneFromTheShade() {
        AppStart.start().use { run ->
            val owner = Owner(run)
            // the update offer that the start shows first
            if (run.pumpUntil(5_000) { "[Not now]" in owner.run(listOf("show")) }) owner.run(listOf("tap", "Not now"))
            owner.run(listOf("open", "features"))
            owner.run(listOf("tap", "Interactions"))
            val id = run.json("POST", "/v1/interactions", """{"kind":"question","title":"Lunch at noon?",
                "controls":[{"id":"yes","type":"button","label":"Yes"}]}""").getLong("interaction_id")
            run.waitFor { "[Yes]" in owner.run(listOf("notifications")) }
            val n = owner.run(listOf("notifications")).lines().first { "[Yes]" in it }.substringBefore('.')
            owner.run(listOf("act", n, "Yes"))
            assertEquals("answered", run.json("GET", "/v1/interactions/$id").getString("status"))
        }
    }

    @Test
    fun theOwnerPicksFromADialogsListAndADropdownAndReadsAToast() {
        AppStart.start().use { run ->
            val owner = Owner(run)
            fun does(vararg words: String) = owner.run(words.toList())
            if (run.pumpUntil(5_000) { "[Not now]" in does("show") }) does("tap", "Not now")
            // No agent for the relay yet (it needs Limited powers): the relay screen says so in a toast.
            does("open", "more"); does("tap", "Relay")
            assertTrue("(toast) No agent uses the relay yet." in does("tap", "Add an agent to the relay"))
            // Limited in the agent's Powers dialog, then its grants saved; the agent goes on the relay.
            does("open", "agentDetail", "agentId=${run.agent.id}"); does("tap", "Powers"); does("tap", "Limited"); does("tap", "Save")
            does("open", "more"); does("tap", "Relay"); does("tap", "Add an agent to the relay"); does("tap", "Tester")
            does("tap", "Create")
            assertEquals(run.agent.id, RelayStore(run.app).agents().single().getString("id"))
            // The agent that hears sounds, picked in the Wake words screen's dropdown menu.
            does("open", "features"); does("tap", "Wake words")
            does("type", "Tell this agent=Tester")
            assertEquals(run.agent.id, run.app.wake.soundConfig()?.agentId)
        }
    }
}
