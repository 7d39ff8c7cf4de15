package cc.sylatro.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's hands on the running program (run/owner): a switch on its screen, a question answered from the shade. */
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
}
