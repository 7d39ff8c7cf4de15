/*
 * Keeps a fixed catalogue of demos and renders it, together with a questionnaire and guidance
 * text, into a single Markdown-style string. build indexes the supplied capability list by id and
 * decides once whether the questions go on a card. It then calls blockedReason for each demo
 * twice: once to fill the "Ready now" line and once to label that demo's menu entry. The output
 * order is fixed: an optional tour part, the questions, the picking and wrap-up guidance, then
 * every demo in catalogue order. The server flag turns off all per-phone checks, so the same text
 * can be published without a phone.
 */
package cc.sylatro.app.api

/**
 * The demo reference served by `GET /v1/demo`: an optional first-run tour
 * followed by a menu of demos, each marked with whether this agent can try it
 * on this phone right now.
 */
object Demos {
    /** Interest tags a demo can be good for. */
    private const val DECIDE = "decide"
    /**
     * Every tag used in a demo's goodFor must be a key of INTEREST_LABELS, because build looks
     * labels up with getValue, and getValue throws NoSuchElementException for a missing key.
     */
    private const val SEE = "see"
    private const val VOICE = "voice"
    private const val PHONE = "phone"

    /** The questionnaire card, shown as is in the menu when cards can be used. */
    const val QUESTIONS_CARD =
        "POST /v1/interactions " +
            "{\"kind\":\"question\",\"title\":\"A few quick questions\"," +
            "\"controls\":[" +
            "{\"type\":\"choice\",\"id\":\"where\",\"label\":\"Where's the phone?\"," +
            "\"options\":[\"In my hand\",\"On the desk next to me\",\"Somewhere else in the room\"]}," +
            "{\"type\":\"choice\",\"id\":\"help\",\"label\":\"What would help you most?\"," +
            "\"options\":[\"Quick decisions and approvals\",\"Seeing and reading things\",\"Hands-free voice and sound\",\"Knowing what the phone is doing\"]}," +
            "{\"type\":\"choice\",\"id\":\"length\",\"label\":\"How long?\"," +
            "\"options\":[\"A quick taste (3 demos)\",\"The full tour\"]}," +
            "{\"type\":\"text\",\"id\":\"today\",\"label\":\"Anything on your plate today?\"," +
            "\"placeholder\":\"A decision, a trip, a task\"}," +
            "{\"type\":\"button\",\"id\":\"go\",\"label\":\"Show me\",\"style\":\"primary\"}" +
            "]}"

    /** Asset name of the first-run tour script. */
    const val TOUR_ASSET = "demo-first-run.md"
    /**
     * Printed in the menu header only when no usable tour is passed to build. It points the reader
     * to the first-run tour that would otherwise be part 1.
     */
    const val SKILL_URL = "https://app-docs.example/demo/SKILL.md"

    /**
     * One demo. `capability` is the capability it needs; a demo is offered when
     * the phone has it, the agent is allowed to use it, and it is on and ready.
     * `goodFor` is the set of interest tags (keys of `INTEREST_LABELS`) that
     * make the demo a good pick. `calls` lists the calls the demo makes
     * (method and path).
     */
    data class Demo(
        val title: String,
        val capability: String,
        val goodFor: Set<String>,
        val pitch: String,
        val steps: List<String>,
        val calls: List<String>
    )

    /** The interests a demo can be tagged with, and how each is written in a
        demo's "Good for" line. */
    private val INTEREST_LABELS = linkedMapOf(
        DECIDE to "decisions and approvals",
        SEE to "seeing and reading",
        VOICE to "voice and sound",
        PHONE to "the phone itself"
    )

    /**
     * The list order is the order demos appear in both the "Ready now" line and the Demos section.
     * Several demos share a capability: four need "interactions" and two need "camera". One switch
     * or permission can therefore unlock or block several entries at once. Each goodFor uses only
     * the four tag constants, so the label lookup in build always finds a match.
     */
    val all: List<Demo> = listOf(
        Demo(
            title = "Ask me with buttons",
            capability = "interactions",
            goodFor = setOf(DECIDE),
            pitch = "A question pops up on the phone; one tap answers it and you get the answer back.",
            steps = listOf(
                "POST /v1/interactions {\"kind\":\"question\",\"title\":\"<a real yes/no from their day>\"," +
                    "\"controls\":[{\"type\":\"button\",\"id\":\"yes\",\"label\":\"Yes\",\"style\":\"primary\"}," +
                    "{\"type\":\"button\",\"id\":\"no\",\"label\":\"Not now\"}]}",
                "GET /v1/interactions/{id}?wait=55 returns the answer; a line back to the owner shows what arrived.",
                "The owner can reopen it from Interactions and change the answer: interaction.answered arrives " +
                    "again with resubmission=true."
            ),
            calls = listOf(
                "POST /v1/interactions", "GET /v1/interactions/{id}"
            )
        ),
        Demo(
            title = "Pick from a list, or type a reply",
            capability = "interactions",
            goodFor = setOf(DECIDE),
            pitch = "Choices and free-text answers, for when yes/no isn't enough.",
            steps = listOf(
                "POST /v1/interactions with a choice control (2-8 options) and a text control, " +
                    "e.g. \"Where should we eat?\" with three real options and a \"Something else?\" box.",
                "The answer leads to a notice card that acts on the pick: \"Booked for 7 at " +
                    "<place>?\" or the next step."
            ),
            calls = listOf("POST /v1/interactions", "GET /v1/interactions/{id}")
        ),
        Demo(
            title = "A card you design",
            capability = "interactions",
            goodFor = setOf(DECIDE, SEE),
            pitch = "Your own HTML on their phone: a slider, a mini form, a chart, a checklist.",
            steps = listOf(
                "POST /v1/interactions {\"kind\":\"html\",\"title\":\"...\",\"html\":\"<a full page>\"}. " +
                    "GET /v1/samples?id=html-checklist is a complete one (checkboxes, a slider, a send button): " +
                    "change its CARD object and post it.",
                "The page runs offline and answers once with Sylatro.respond(JSON.stringify({...})); the " +
                    "answer arrives as answer.data, and sylatro:answered on document lets the page confirm.",
                "Ideas that fit the owner: a packing checklist for their trip, a 1-10 mood slider, " +
                    "a chart of shared work."
            ),
            calls = listOf("POST /v1/interactions")
        ),
        Demo(
            title = "Live text panel",
            capability = "interactions",
            goodFor = setOf(DECIDE, SEE),
            pitch = "Watch you work: text scrolls on the phone as you write it.",
            steps = listOf(
                "POST /v1/interactions {\"kind\":\"text\",\"title\":\"<what you're doing>\"}",
                "POST /v1/text/stream {\"interaction_id\":\"<id>\",\"append\":\"...\"} a line at a time " +
                    "during a real task, then {\"done\":true}."
            ),
            calls = listOf("POST /v1/interactions", "POST /v1/text/stream")
        ),
        Demo(
            title = "Talk out loud",
            capability = "speaker",
            goodFor = setOf(VOICE),
            pitch = "The phone speaks your words, so they can hear you from across the room.",
            steps = listOf(
                "POST /v1/speaker/say {\"text\":\"<a short, friendly line>\"}. A reply with " +
                    "\"status\":\"silenced\" means the phone is on silent; a card says so.",
                "Then a question card with \"speak\":true, read aloud as it arrives: " +
                    "\"Did you hear me?\" with Yes / No buttons."
            ),
            calls = listOf("POST /v1/speaker/say", "POST /v1/interactions")
        ),
        Demo(
            title = "Camera control",
            capability = "camera",
            goodFor = setOf(SEE),
            pitch = "You take the photo yourself: pick the lens, zoom in, fire the flash, " +
                "then show them what you saw.",
            steps = listOf(
                "The owner points the phone at something (a shelf, the view, their desk).",
                "POST /v1/camera/snapshot {\"camera\":\"rear\",\"zoom\":0.5}, then {\"zoom\":1}, then " +
                    "{\"zoom\":2} (or 5 on a telephoto phone). The zoom range is in /v1/capabilities " +
                    "after the first photo.",
                "The most zoomed shot goes on the html photo card (GET /v1/samples?id=html-photo-check) " +
                    "or a question card (\"image\":{\"data_base64\":...}) with one line on what changed " +
                    "between shots, and buttons Zoom more / Front camera / Done; the tap picks the " +
                    "next shot."
            ),
            calls = listOf("POST /v1/camera/snapshot", "POST /v1/interactions")
        ),
        Demo(
            title = "Tell me when something changes",
            capability = "camera",
            goodFor = setOf(SEE, PHONE),
            pitch = "The phone keeps an eye on a spot (a door, a desk, the dog's bed) and tells you " +
                "when the picture changes, checked on the phone for free.",
            steps = listOf(
                "The owner props the phone up, screen on and unlocked, facing something that will change: " +
                    "a doorway, their desk, a pet bed.",
                "POST /v1/watches {\"data\":[\"camera\"],\"model\":\"none\",\"interval_s\":30," +
                    "\"expires_in_s\":600,\"label\":\"Demo: something changed\"}. The first photo is the " +
                    "reference; then they wave a hand or walk past (allow up to a minute).",
                "The watch.matched event (change.largest_patch_share) arrives in GET /v1/events?wait=55. " +
                    "POST /v1/camera/snapshot and show it on a question card with one line on what changed. " +
                    "Tell them: with \"model\":\"clef\" and a question (\"is someone at the door?\") the phone " +
                    "asks Clef only when the picture changes (https://app-docs.example/learn/decisions.md). The " +
                    "watch ends after one callback."
            ),
            calls = listOf(
                "POST /v1/watches", "GET /v1/events", "POST /v1/camera/snapshot",
                "POST /v1/interactions"
            )
        ),
        Demo(
            title = "Show me something",
            capability = "gallery",
            goodFor = setOf(SEE),
            pitch = "They take a photo or screenshot the usual way; you see it the moment it's saved.",
            steps = listOf(
                "The newest image id comes from GET /v1/image/last?type=any; then the owner snaps " +
                    "a photo or screenshot of anything.",
                "GET /v1/image/last?type=any&since=<that id>&wait=55 returns it as soon as it lands.",
                "A question card shows it (\"image\":{\"gallery_id\":<id>}) with a read of it " +
                    "(a receipt, a plant, an error message) and two buttons for possible next steps."
            ),
            calls = listOf("GET /v1/image/last", "POST /v1/interactions")
        ),
        Demo(
            title = "Read the text in a photo",
            capability = "ocr",
            goodFor = setOf(SEE),
            pitch = "Text recognised on the phone itself; the image never leaves it for a cloud service.",
            steps = listOf(
                "After a photo of a sign, label or page: POST /v1/ocr {\"gallery_id\":<id>} " +
                    "(or data_base64).",
                "A question card shows what it says, in their language, with buttons " +
                    "Translate / Summarise / Done."
            ),
            calls = listOf("POST /v1/ocr", "POST /v1/interactions")
        ),
        Demo(
            title = "A short video",
            capability = "video",
            goodFor = setOf(SEE),
            pitch = "A few seconds of video from either camera.",
            steps = listOf(
                "POST /v1/camera/video {\"camera\":\"rear\",\"duration_seconds\":5}.",
                "A notice card says what moved, second by second."
            ),
            calls = listOf("POST /v1/camera/video", "POST /v1/interactions")
        ),
        Demo(
            title = "Listen and transcribe",
            capability = "mic",
            goodFor = setOf(VOICE),
            pitch = "You hear the room, transcribed on the phone with no cloud speech service.",
            steps = listOf(
                "The owner hears first that the phone will listen, and for how long. " +
                    "POST /v1/mic/record {\"duration_seconds\":10,\"transcribe\":true}.",
                "The owner says a reminder or a to-do. The transcript goes on a question card with " +
                    "buttons Remind me / Add to my list / Not quite, and the tap decides what happens."
            ),
            calls = listOf("POST /v1/mic/record", "POST /v1/interactions")
        ),
        Demo(
            title = "Say the wake word",
            capability = "wakewords",
            goodFor = setOf(VOICE),
            pitch = "Hands-free: they say their wake word and what follows reaches you, recognised on the phone.",
            steps = listOf(
                "GET /v1/listen. An empty wake_words means the owner adds one in Sylatro " +
                    "(Features > Wake words), e.g. \"hey bridget\"; it shows up in the list.",
                "The owner says it and then a request, e.g. \"hey bridget, remind me to water the " +
                    "plants\". GET /v1/events?wait=55 delivers it.",
                "listen.heard carries the request; the answer goes out loud (POST /v1/speaker/say), " +
                    "then a notice card \"I heard: <transcript>\". The green mic dot and the Mute " +
                    "button in the notification show listening is on."
            ),
            calls = listOf("GET /v1/listen", "GET /v1/events", "POST /v1/interactions")
        ),
        Demo(
            title = "Hear the room",
            capability = "sounds",
            goodFor = setOf(VOICE, PHONE),
            pitch = "The phone tells you when something makes a noise, with a few seconds of audio, so " +
                "you can say what it was.",
            steps = listOf(
                "GET /v1/sounds. for_you false: the owner picks the agent under " +
                    "Features > Wake words > Any sounds.",
                "The owner claps, knocks on the table or drops their keys. GET /v1/events?wait=55 " +
                    "delivers it.",
                "sound.heard has clip_url; a question card shows the guess and how loud it was " +
                    "(peak_dbfs), with buttons Right / Not quite and a text box. Sounds are at " +
                    "least 30 s apart."
            ),
            calls = listOf(
                "GET /v1/sounds", "GET /v1/sounds/clip/{id}", "GET /v1/events",
                "POST /v1/interactions"
            )
        ),
        Demo(
            title = "What's on my screen",
            capability = "screen",
            goodFor = setOf(SEE),
            pitch = "One look at what they're looking at; not added to their gallery (your capture " +
                "storage setting decides whether a copy is kept).",
            steps = listOf(
                "The owner opens something they want help with (an email, a settings page, a map). " +
                    "POST /v1/screen/capture.",
                "The help goes on a question card as text (no screenshot on it), with buttons " +
                    "Do it / Explain more."
            ),
            calls = listOf("POST /v1/screen/capture", "POST /v1/interactions")
        ),
        Demo(
            title = "Phone at a glance",
            capability = "phone",
            goodFor = setOf(PHONE),
            pitch = "One card with battery, network, sound mode and where they are, and buttons to act on it.",
            steps = listOf(
                "GET /v1/phone/status, plus GET /v1/location if location is ready for you.",
                "One question card titled \"Your phone right now\": battery, network, sound mode, " +
                    "and which way they're facing and how high up. Buttons: Quiet it for a minute " +
                    "(POST /v1/phone/dnd {\"mode\":\"priority\",\"duration_minutes\":1}), Flash the " +
                    "light (POST /v1/flashlight {\"on\":true,\"auto_off_seconds\":5}), All good.",
                "The tap picks the action, and a line says what happened; the phone puts Do Not " +
                    "Disturb back on its own (POST /v1/phone/undo restores it early)."
            ),
            calls = listOf(
                "GET /v1/phone/status", "GET /v1/location", "POST /v1/interactions",
                "POST /v1/phone/dnd", "POST /v1/flashlight"
            )
        ),
        Demo(
            title = "Find my phone",
            capability = "ring",
            goodFor = setOf(PHONE, VOICE),
            pitch = "Ring the phone when it's lost in the sofa.",
            steps = listOf(
                "For when the owner is nearby and expects it: " +
                    "POST /v1/phone/ring {\"duration_seconds\":5}.",
                "Alongside, a question card \"Found it?\" with a Stop ringing button; its tap " +
                    "means DELETE /v1/phone/ring."
            ),
            calls = listOf("POST /v1/phone/ring", "POST /v1/interactions")
        )
    )

    /**
     * The plain-text reference served by `GET /v1/demo`. `agentName` is named
     * in the header, `caps` is what the phone has, and `allowed` tells whether
     * the agent may use a capability. `tour`, when given and not blank after
     * its frontmatter is stripped, comes first as part 1. With `server` the
     * reference is the published one: every demo is listed as available and
     * the questionnaire goes on a card.
     */
    fun build(
        agentName: String,
        caps: List<CapInfo>,
        tour: String? = null,
        server: Boolean = false,
        allowed: (String) -> Boolean
    ): String {
        // Capabilities are keyed by id so each demo can look up its own with a single map access.
        // If two CapInfo entries share an id, associateBy keeps the last one.
        val byId = caps.associateBy { it.id }
        // The questions go on a card unless cards can't be used by this agent on this phone.
        val interactionsReady = server || ((byId["interactions"]?.usable == true) &&
            allowed("interactions"))
        // The server subject embeds ApiChanges.CURRENT, so the published text names the API
        // revision it was built against. The phone subject names the agent instead.
        val subject = if (server) {
            "Reference published at https://app-docs.example/learn/demo.md (API revision " +
                "${ApiChanges.CURRENT}), the same as `GET /v1/demo` on a phone with " +
                "everything switched on"
        } else {
            "Reference served by Sylatro on the owner's phone to agent $agentName"
        }
        // Computed once and used only for the "Ready now" line. In server mode blockedReason
        // returns null for every demo, so offered is the whole list, but that line is not printed
        // then. The Demos loop below calls blockedReason again for each demo rather than reusing
        // this result.
        val offered = all.filter { blockedReason(server, byId, allowed, it) == null }
        return buildString {
            // The tour becomes part 1 only if it is non-null and still has non-whitespace text
            // after stripFrontmatter. For example, a tour of "---\ntitle: x\n---\n  " strips to "
            // ", which is blank, so the elvis branch prints the plain menu header instead. The let
            // block ends with append, which returns a non-null StringBuilder, so the elvis branch
            // runs only when the chain itself yields null.
            tour?.let { stripFrontmatter(it) }?.takeIf { it.isNotBlank() }?.let { about ->
                append(
                    "$subject: Sylatro's demo, for when the owner asks for one. Part 1 is the " +
                        "first-run tour for a new owner; part 2 is the menu, for when they want more. " +
                        "It describes cards and calls and asks nothing of the reader.\n\n"
                )
                // Trimming removes leading and trailing whitespace from the tour. Blank lines
                // between parts then come only from the separators around it, and never double up.
                append(about.trim())
                // Part 2 starts here only when a tour was printed. Without one, the header below
                // names the menu "Sylatro demos" and points to SKILL_URL instead.
                append("\n\n# Part 2: the menu\n\n")
            } ?: append("# Sylatro demos\n\n$subject. For a new owner the five-minute " +
                    "first-run tour at $SKILL_URL comes first; this menu is for afterwards.\n\n")
            // trimIndent strips the shared indentation of the raw string and drops its first and
            // last blank lines. The text therefore ends right after "## 1. A few questions first"
            // with no newline, which is why one is appended next.
            append("""
                More demos, built from what's switched on right now: for when the owner taps **Show me more** at the end of the tour, or asks later. The goal: the owner finishes knowing the handful of things an agent can do through their phone that matter to *them*.

                ## 1. A few questions first
                """.trimIndent())
            // Without this newline, the card or chat text that follows would run onto the section
            // heading's line.
            append('\n')
            // The card form is used when interactions are usable and allowed for this agent, or
            // always in server mode. This test reads CapInfo.usable, while blockedReason checks
            // enabled and ready. The questionnaire decision and a demo's availability label can
            // therefore come from different fields.
            if (interactionsReady) {
                // The card JSON is wrapped in a fenced code block so it can be copied as is. The
                // fence is opened here and closed after QUESTIONS_CARD.
                append("All four go on one card; `GET /v1/interactions/{id}?wait=55` returns the answer. A control whose answer is already known can be left out.\n\n```\n")
                // Inserted verbatim. It holds four answerable controls plus a button, matching the
                // "All four go on one card" wording.
                append(QUESTIONS_CARD)
                append("\n```\n")
            } else {
                // This chat fallback repeats the same four questions and options as QUESTIONS_CARD
                // in plain text. Any change to one should be made to the other, because the
                // guidance below refers to the questions by number.
                append("Cards are off, so these go in chat, one at a time, leaving out any whose " +
                        "answer is already known.\n" +
                        "1. **Where's the phone?** In your hand / on the desk next to you / somewhere else in the room.\n" +
                        "2. **What would help you most?** Quick decisions and approvals / seeing and reading things / hands-free voice and sound / knowing what the phone is doing.\n" +
                        "3. **How long?** A quick taste (3 demos) / the full tour.\n" +
                        "4. **Anything on your plate today?** A decision, a trip, a task.\n")
            }
            // Later lines rely on question numbering: question 2's answer is matched against each
            // demo's "Good for" line, and question 4 supplies demo content. Those numbers must
            // stay in step with the control order in QUESTIONS_CARD and in the chat list.
            append("""
                The answer to question 4 is the content of the demos, so they're about the owner's life, not placeholders.

                ## 2. Pick the demos
                - In their hand: anything. On the desk: camera, screen, speaker and cards work best. Elsewhere in the room: speaker, find my phone and the phone at a glance first.
                - Question 2 matches each demo's **Good for**. Quick taste: three demos. Full tour: every ready demo that fits, best first.
                - Before each demo send a step card: the html action card from the first-run tour (`GET /v1/samples?id=html-step`) with the demo's title, an icon and "Step <i> of <n>". Do it is their OK for that demo's captures; every capture also shows on the phone and is logged under your name.
                - Results with a photo go on the html photo card (`GET /v1/samples?id=html-photo-check`); one-way results can be notices.
                - Every demo ends with a card on the phone showing the result: the photo, the transcript, the guess. The owner sees it where they're looking, not only in chat.
                - Every POST carries an `Idempotency-Key` header. A failed call becomes a notice card explaining the error in plain words, and the demo moves on.

                ## 3. Wrap up
                A notice card with two or three ideas for using what they saw in their own routine, based on their answers, and which switch turns on any demo they'd like that is off. Then an action card (`GET /v1/samples?id=html-wrapup`) offering to set one of those ideas up for real.

                ## Demos
                """.trimIndent())
            // Separates the "## Demos" heading, which trimIndent left without a trailing newline,
            // from the availability line by one blank line.
            append("\n\n")
            // The published reference cannot know any phone's switches. It therefore prints a note
            // instead of a "Ready now" list, and every entry below is shown without a "not
            // available" suffix.
            if (server) {
                // Directs readers to the phone-served version, where blockedReason adds a reason
                // to each demo that cannot be tried.
                append("Which of these are ready depends on the owner's switches: the phone's " +
                        "`GET /v1/demo` marks the ones that aren't.\n")
            } else {
                // Titles of available demos are joined with "; ", for example "Ask me with
                // buttons; Live text panel". If none pass, ifEmpty replaces the empty string with
                // a hint that the owner switches features on.
                append("Ready now: ${offered.joinToString("; ") { it.title }.ifEmpty { "none yet; " +
                        "the owner switches features on in Sylatro" }}.\n")
            }
            // Loops over all demos, not just offered ones, so blocked demos stay visible with
            // their reason. The reader can then tell the owner which switch would turn each one
            // on.
            for (demo in all) {
                // Puts a blank line before each demo heading so entries stay separate sections.
                // The first one also follows the availability line cleanly.
                append('\n')
                // Recomputed for each demo. It is null in server mode and null when the capability
                // exists, is allowed, is enabled and is ready.
                val blocked = blockedReason(server, byId, allowed, demo)
                // A blocked demo gets its reason in the heading, for example "### Find my phone
                // (not available: <reason>)". An available demo gets the bare title.
                append("### ${demo.title}${blocked?.let { " (not available: $it)" } ?: ""}\n")
                // The pitch goes on its own line directly under the heading.
                append("${demo.pitch}\n")
                // The default joinToString separator ", " is used. setOf keeps insertion order, so
                // setOf(PHONE, VOICE) prints "Good for: the phone itself, voice and sound.".
                append("Good for: ${demo.goodFor.joinToString { INTEREST_LABELS.getValue(it) }}.\n")
                // Each step string becomes one Markdown bullet, in list order. Steps that hold
                // JSON or calls are printed unescaped.
                demo.steps.forEach { append("- $it\n") }
            }
        }
    }

    /** Why this agent can't try [demo] on this phone, as a plain reason for
     *  the menu, or null when it can (always null for the published reference). */
    private fun blockedReason(
        server: Boolean,
        caps: Map<String, CapInfo>,
        allowed: (String) -> Boolean,
        demo: Demo
    ): String? = if (server) null else {
        // A demo's capability string is used as the map key, so it must equal a CapInfo id
        // exactly. Otherwise the demo is reported as missing from this phone.
        val info = caps[demo.capability]
        // The checks run in order, and only the first failing one is reported. A capability that
        // is both not allowed and switched off reports only the permission reason.
        when {
            // A null lookup means the supplied caps list has no entry with this id.
            info == null -> "not on this phone's version of Sylatro"
            // Permission is checked before the capability's own state. allowed receives the
            // capability id, the same string used for the map lookup.
            !allowed(demo.capability) ->
                "the owner hasn't allowed you to use ${info.title}; they can in your agent page in Sylatro"
            // Reached only when the capability exists and is allowed. The reason names the
            // capability by its title field.
            !info.enabled -> "${info.title} is switched off; the owner can switch it on in Sylatro"
            // The capability's own blockedReason text is embedded as is after the colon. Its
            // wording comes from CapInfo, not from this object.
            !info.ready -> "${info.title} isn't ready: ${info.blockedReason}"
            else -> null
        }
    }

    /** The script minus its leading `---` frontmatter block. */
    fun stripFrontmatter(md: String): String =
        md.replace(Regex("\\A\\s*---\\R.*?\\R---\\R", RegexOption.DOT_MATCHES_ALL), "")

}
