/*
 * Holds the fixed tour topic ids with their display names and builds the plain-text instructions
 * handed to the agent for a walking tour. `brief` turns the chosen topic ids into a readable topic
 * list and joins eight instruction paragraphs, covering long-polling for events, speaking, giving
 * directions, photos and accuracy. `startPrompt` puts numbered setup steps first and then appends
 * that same brief, so the topic list given to it decides the topics named in both.
 */
package cc.sylatro.app.tour

/** The topics of a walking tour plus the brief and the agent-facing start prompt. */
object TourKinds {

    /** Topic ids. */
    val all = listOf("history", "architecture", "environment", "food", "art", "anything")

    /** Readable names of the topic ids. */
    val labels = mapOf(
        "history" to "History", "architecture" to "Architecture",
        "environment" to "Environment", "food" to "Food",
        "art" to "Art", "anything" to "Anything interesting",
    )

    val intervals = listOf(30, 60, 120, 300)

    const val MAX_HOURS = 4

    /** The brief that tells the agent how to guide the whole walk. */
    fun brief(kinds: List<String>): String {
        // Ids with no label pass through as they are, so ["food", "xyz"] gives "food, xyz". An
        // empty list gives an empty string, which leaves "Topics: ." in the first paragraph.
        val topics = kinds.joinToString(", ") { labels[it]?.lowercase() ?: it }
        // Each list element is one paragraph, and joining with "\n" puts each on its own line, so
        // the agent reads them in list order.
        return listOf(
            "You are the owner's walking tour guide. Topics: $topics. " +
                "They are walking now and listening on their phone's speaker.",

            "Keep listening until tour.ended: loop GET /v1/events?since=<next_cursor>&wait=55 " +
                "(60 s timeout). If your harness only acts during a turn, run each wait as a " +
                "background command so the next event wakes you. Don't stop or end your turn " +
                "while the tour runs; if you stop, they walk in silence.",

            "The first tour.tick comes seconds after tour.started: greet them in 1-2 sentences, " +
                "say where they are and what's around for these topics. " +
                "Every tour.tick has location {latitude, longitude, accuracy_m}, compass " +
                "{azimuth_deg = the way the phone points, 0 = north; direction}, moved_m and " +
                "new_photos (photos they took since the last tick).",

            "Speak with POST /v1/speaker/say {\"text\",\"tour_id\"}: 2-4 short sentences per " +
                "tick, spoken style, no lists. Don't repeat what you already said; if they " +
                "haven't moved and you have nothing new, stay silent.",

            "Say where things are relative to them: work out the bearing from their position " +
                "to the place, compare it with the compass and say \"ahead\", \"on your left\", " +
                "\"behind you\" plus the compass direction and distance (\"about 200 m to your " +
                "right, to the east\").",

            "When there is nothing more of interest right here, say so in one sentence, then " +
                "name the 2-3 nearest interesting places for these topics with their direction " +
                "relative to them and distance, so they can choose where to walk.",

            "tour.question is them asking; answer it first with \"urgent\": true. tour.photo " +
                "is a photo they just took for you: GET its fetch link, say what it shows and " +
                "why it matters for these topics. Fetch new_photos on a tick the same way.",

            "If location accuracy is worse than 100 m, say places are approximate. " +
                "Never invent facts; say when you're not sure.",
        ).joinToString("\n")
    }

    /** Prompt that gets the agent listening for tour events and hands it the brief. */
    fun startPrompt(agentName: String, baseUrl: String, kinds: List<String>, tourRunning: Boolean) =
        buildString {
            // The flag only changes the verb phrase, "has started" or "is starting". The rest of
            // the prompt is the same either way.
            val started = if (tourRunning) "has started" else "is starting"
            append("Sylatro City tour: the owner $started a walking tour with you ($agentName) ")
            append("and you are not listening for Sylatro events yet, so nothing reaches you.\n")
            // The base URL is inserted exactly as given, with nothing added to it, so every
            // relative path below is resolved against it.
            append("Sylatro is at $baseUrl (use your Sylatro key from pairing, as before).\n")
            append("1. GET /v1/tour now. If a tour runs, its brief is there; follow it.\n")
            // The first call has no `since` and only supplies the starting cursor. The loop then
            // advances that cursor each time. Its wait of 55 sits under the 60 s timeout, and
            // these are the same numbers the brief uses, so both texts give the agent matching
            // instructions.
            append("2. GET /v1/events (no since) and keep its next_cursor, then loop ")
            append("GET /v1/events?since=<next_cursor>&wait=55 with a 60 s timeout until ")
            append("tour.ended. If your harness only acts during a turn, run each wait as a ")
            append("background command so each event wakes you, answer, then start the next wait.\n")
            append("3. Answer every tour.tick, tour.question and tour.photo by speaking with ")
            append("POST /v1/speaker/say {\"text\",\"tour_id\"}.\n\n")
            append("The brief:\n")
            // The brief comes after a blank line and gets the same topic list, so the setup steps
            // and the brief never disagree about topics.
            append(brief(kinds))
        }
}
