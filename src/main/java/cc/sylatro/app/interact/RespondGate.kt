package cc.sylatro.app.interact

/**
 * The card's one-shot guard: the first frame that parses as a respond is
 * accepted, and every frame after it is refused.
 */
class RespondGate {
    private var used = false

    /** Whether a reply has already been taken. */
    val accepted: Boolean @Synchronized get() = used

    /** Offer one frame. Returns the parsed respond when it is the first one
     *  accepted, else null. */
    @Synchronized
    fun offer(json: String): Any? {
        // A frame that fails to parse returns null without using up the gate; only a parsed
        // respond sets used.
        if (used) return null
        val respond = CardRules.parseRespond(json) ?: return null
        used = true
        return respond
    }
}
