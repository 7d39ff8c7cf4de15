package cc.sylatro.app.interact

/**
 * How incoming Interactions behave, as pure rules.
 */
object NotifRules {

    // -- Answer buttons -----------------------------------------------------

    /** The most answer choices one card can carry. */
    const val MAX_ACTIONS = 3
    /** The longest body text spoken aloud; longer is trimmed. */
    const val SPEAK_TEXT_MAX = 500

    /** The controls a card answers with, at most MAX_ACTIONS of them. */
    fun pickActions(kind: IKind, controls: List<Control>): List<Control> = when (kind) {
        // a question answers with its buttons, plus the free-text input
        // when there is room left
        IKind.QUESTION -> controls.filterIsInstance<Control.Button>().take(MAX_ACTIONS)
            .let { buttons ->
                buttons.toMutableList<Control>().apply {
                    // Buttons take slots first, so three buttons crowd out the text input, while
                    // two buttons plus text make three. With no buttons, one text and four links
                    // give the text plus two links.
                    controls.firstOrNull { it is Control.Text }?.let { if (size < MAX_ACTIONS) add(it) }
                    // when the row carries no buttons, the links fill the
                    // remaining slots
                    if (buttons.isEmpty()) controls.filterIsInstance<Control.Link>().forEach { if (size < MAX_ACTIONS) add(it) }
                }
            }
        // a notice offers its links
        IKind.NOTICE -> controls.filterIsInstance<Control.Link>().take(MAX_ACTIONS)
        // other kinds have no actions
        else -> emptyList()
    }

    // -- Speaking -----------------------------------------------------------

    /**
     * The line Sylatro reads aloud for a card: "<agent> says: <title>. <body>",
     * with any trailing end-mark dropped from the title so the period added
     * here is the only one. The body, trimmed and capped at SPEAK_TEXT_MAX,
     * is left out when missing or blank.
     */
    fun utterance(agent: String, title: String, text: String?): String {
        val titleTrimmed = title.trim()
        // "Done!?" becomes "Done". A title of only end-marks, like "?!", would trim to empty, so
        // it is kept whole and reads "?!.".
        val sentence = titleTrimmed.trimEnd('.', '!', '?').ifEmpty { titleTrimmed }
        // The cap counts characters after trimming; a whitespace-only body becomes null and is
        // dropped.
        val body = text?.trim()?.take(SPEAK_TEXT_MAX)?.takeIf { it.isNotEmpty() }
        // Example: agent "Ops", title "Deploy done!", text " All green " gives "Ops says: Deploy
        // done. All green".
        return "$agent says: $sentence." + if (body != null) " $body" else ""
    }

    // -- Full screen vs notification ----------------------------------------

    /** What actually happened, with the missing inputs named so the fix can
     *  be told without guessing. */
    data class Display(val shownAs: String, val missing: List<String>)

    /**
     * How a card is shown: a notification when takeovers are off, in place
     * when Sylatro is in front, full screen when allowed, and otherwise a
     * notification naming what kept it from going full screen.
     */
    fun display(
        prefOn: Boolean,
        overlayAllowed: Boolean,
        sylatroInFront: Boolean,
        // takeovers switched off: everything is a notification
        noTakeover: Boolean = false,
    ): Display {
        /**
         * Checked before being in front, so with takeovers off even an open Sylatro gets a
         * notification, with nothing listed as missing.
         */
        if (noTakeover) return Display("notification", emptyList())
        // in front, the card is shown inside Sylatro
        if (sylatroInFront) return Display("sylatro_open", emptyList())
        /**
         * sylatroInFront is false here, so this reduces to prefOn && overlayAllowed.
         */
        return if (shouldOpen(prefOn, overlayAllowed, sylatroInFront)) {
            Display("full_screen", emptyList())
        } else {
            // every missing input is listed
            val missing = listOfNotNull(
                if (!prefOn) MISSING_OPEN_ON_ARRIVAL else null,
                if (!overlayAllowed) MISSING_OVERLAY else null,
            )
            // shouldOpen was false, so at least one gate is listed.
            Display("notification", missing)
        }
    }

    /**
     * The fix shown on a row that could not go full screen. Names both gates
     * when both blocked.
     */
    fun fix(missing: List<String>): String? {
        // An empty list means nothing blocked full screen, so no fix is shown.
        if (missing.isEmpty()) return null
        // Order is fixed, setting before overlay, whatever the order of the list.
        val parts = listOfNotNull(
            if (MISSING_OPEN_ON_ARRIVAL in missing)
                "turn on Settings > \"Open Sylatro when an agent sends something\"" else null,
            if (MISSING_OVERLAY in missing)
                "allow \"Display over other apps\" for Sylatro" else null,
        )
        return "Only a notification was shown. To have cards open full screen, ask the owner to tap " +
            "Max Agentic Control on Sylatro's Home screen, or " + parts.joinToString(" and ") + "."
    }

    /** Missing input: the owner's open-on-arrival setting is off. */
    const val MISSING_OPEN_ON_ARRIVAL = "open_on_arrival"

    /** Missing input: "Display over other apps" is not allowed for Sylatro. */
    const val MISSING_OVERLAY = "display_over_other_apps"

    // -- After a card -------------------------------------------------------

    /** Where the owner lands when a card ends. */
    sealed class AfterCard {
        object Stay : AfterCard()
        object StepAside : AfterCard()
        data class OpenNext(val id: Long) : AfterCard()
    }

    /**
     * Stay when the card was not an arrival; otherwise open the next waiting
     * card, or step aside when nothing waits.
     */
    fun afterCard(arrival: Boolean, nextWaiting: Long?): AfterCard = when {
        // Checked first, so a waiting card is ignored when this one was not an arrival.
        !arrival -> AfterCard.Stay
        nextWaiting != null -> AfterCard.OpenNext(nextWaiting)
        else -> AfterCard.StepAside
    }

    // -- Links ---------------------------------------------------------------

    /** How a link control opens: a target, a package, or nothing
     *  launchable. */
    enum class LinkOpen { VIEW, DIAL, LAUNCH, NONE }

    /**
     * Decides how a link opens: a package launches when there is no target,
     * a target InteractionRules doesn't show opens nothing, tel: dials and
     * anything else is viewed.
     */
    fun linkOpen(target: String?, pkg: String?): LinkOpen = when {
        // The package is used only when there is no target; with a target present it is ignored.
        target == null -> if (pkg.isNullOrBlank()) LinkOpen.NONE else LinkOpen.LAUNCH
        // Runs before the tel: test, so a tel: target that InteractionRules does not show opens
        // nothing.
        InteractionRules.linkShownAs(target) == null -> LinkOpen.NONE
        // Case and leading whitespace are ignored: " TEL:123" dials.
        target.trim().lowercase().startsWith("tel:") -> LinkOpen.DIAL
        else -> LinkOpen.VIEW
    }

    // -- Full screen vs notification -----------------------------------------

    /** Open when Sylatro is in front, or when the owner opted in and the
     *  overlay is allowed. */
    fun shouldOpen(prefOn: Boolean, overlayAllowed: Boolean, sylatroInFront: Boolean): Boolean =
        sylatroInFront || (prefOn && overlayAllowed)

    /** Speak only when enabled and not in a call; in quiet hours only when
     *  the card is urgent and urgent cards may break the quiet. */
    fun shouldSpeak(
        speak: Boolean,
        inCall: Boolean,
        quiet: Boolean,
        urgent: Boolean,
        urgentInQuietAllowed: Boolean,
    ): Boolean = speak && !inCall && (!quiet || (urgent && urgentInQuietAllowed))
}
