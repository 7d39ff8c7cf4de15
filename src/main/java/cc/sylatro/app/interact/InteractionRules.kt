/*
 * Validates drafts of interaction cards and the answers given to them, checking format only. parse
 * reads a JSON body in a fixed order: kind first, then the text fields, controls, kind-specific
 * control rules, priority, expiry, image, and the stack fields. The result is an immutable Draft.
 * The first rule that fails throws an InteractionError with code invalid_parameter, so a caller
 * sees one problem at a time. checkAnswer later checks an answer against the controls stored on
 * that Draft and builds the JSON object that is stored.
 */
package cc.sylatro.app.interact

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Format-only validation of interaction drafts and their answers.
 */
object InteractionRules {
    /**
     * The return type Nothing lets bad sit on the right of an elvis operator or in an if branch,
     * and the compiler knows control never continues past it.
     */
    private fun bad(msg: String): Nothing = throw InteractionError("invalid_parameter", msg)

    /** Image size limit (2 MB). */
    const val IMAGE_MAX_BYTES = 2 * 1024 * 1024
    /** A single-file html card's own size cap. */
    const val HTML_MAX_BYTES = 256 * 1024

    /**
     * The kind is read first because the html check, the control rules, the image rule and
     * stackFields all depend on it.
     */
    fun parse(b: JSONObject): Draft {
        // Parse and validate one card.
        val kind = IKind.of(b.optString("kind")) ?: bad("kind must be notice, question, html or text.")
        val html = if (kind == IKind.HTML) CardRules.checkHtml(b.opt("html")) else null
        // An explicit JSON null for html is accepted on any kind; only a real value on a non-html
        // kind is rejected.
        if (kind != IKind.HTML && b.has("html") && !b.isNull("html")) bad("html is only for kind html.")

        val title = b.optString("title", "").trim()
        if (title.isEmpty()) bad("title is required.")
        if (title.length > TITLE_MAX) bad("title is limited to $TITLE_MAX characters.")
        // text is null when the key is missing or JSON null. A blank string trims to "" and stays
        // non-null.
        val text = if (b.has("text") && !b.isNull("text")) b.optString("text", "").trim() else null
        if (text != null && text.length > TEXT_MAX) bad("text is limited to $TEXT_MAX characters.")

        val controlsJson = b.optJSONArray("controls") ?: JSONArray()
        // The control count is checked before the loop, so a seven-entry array fails without any
        // entry being inspected.
        if (controlsJson.length() > MAX_CONTROLS) bad("At most $MAX_CONTROLS controls.")
        val ids = HashSet<String>()
        val controls = (0 until controlsJson.length()).map { i ->
            val c = controlsJson.optJSONObject(i) ?: bad("controls[$i] must be an object.")
            val id = c.optString("id", "")
            if (!ID_RE.matches(id)) bad("controls[$i].id must be 1-32 letters, digits, - or _.")
            // HashSet.add returns false for an id seen before, so a second control with id "ok"
            // fails here even if its type differs.
            if (!ids.add(id)) bad("controls ids must be unique (\"$id\" twice).")
            val label = c.optString("label", "").trim()
            if (label.isEmpty() || label.length > LABEL_MAX)
                bad("controls[$i].label must be 1-$LABEL_MAX characters.")
            // Any style other than "primary" becomes "normal". A placeholder is cut to 40
            // characters, and an empty placeholder becomes null.
            when (c.optString("type")) {
                "button" -> Control.Button(id, label,
                    if (c.optString("style", "normal") == "primary") "primary" else "normal")
                "text" -> Control.Text(id, label, c.optString("placeholder", "").take(40).ifEmpty { null })
                "choice" -> {
                    val optionsJson = c.optJSONArray("options")
                        ?: bad("controls[$i].options is required for a choice.")
                    // The count of 2 to 8 is checked on the raw array. Each entry is then trimmed
                    // and cut to 40 characters, and an entry that is empty after trimming is
                    // rejected.
                    if (optionsJson.length() !in 2..8) bad("controls[$i].options must have 2 to 8 entries.")
                    val options = (0 until optionsJson.length()).map { j ->
                        optionsJson.optString(j, "").trim().take(40).also {
                            if (it.isEmpty()) bad("controls[$i].options can't be empty.")
                        }
                    }
                    Control.Choice(id, label, options)
                }
                "link" -> link(c, i, id, label)
                else -> bad("controls[$i].type must be button, text, choice or link.")
            }
        }

        // A notice may have no controls. A question needs at least one control that can carry an
        // answer, so a question with only links fails the second check.
        when (kind) {
            IKind.NOTICE -> if (controls.any { it !is Control.Link })
                bad("A notice can only have link controls.")
            IKind.QUESTION -> {
                if (controls.isEmpty()) bad("A question needs 1 to $MAX_CONTROLS controls.")
                if (controls.none { it is Control.Button || it is Control.Text || it is Control.Choice })
                    bad("A question needs at least one button, text or choice control.")
            }
            // An html card draws its own controls and answers with its own
            // JSON result.
            IKind.HTML -> if (controls.isNotEmpty())
                bad("An html card draws its own controls; leave controls out and call Sylatro.respond(json).")
            // A text panel has no controls at all; its text is streamed separately.
            IKind.TEXT -> if (controls.isNotEmpty())
                bad("A text panel has no controls; stream text with POST /v1/text/stream.")
        }

        val priority = b.optString("priority", "normal")
        if (priority != "normal" && priority != "urgent") bad("priority must be normal or urgent.")

        // The value must be a JSON number; a string like "3600" is rejected. toLong truncates, so
        // 90.7 becomes 90 before the range check.
        val expires = if (b.has("expires_in_seconds")) {
            (b.opt("expires_in_seconds") as? Number ?: bad("expires_in_seconds must be a number."))
                .toLong()
        } else DEFAULT_EXPIRES_S
        // With MAX_EXPIRES_S = 604800, a value of 604801 or 59 fails, while a missing value falls
        // back to 86400.
        if (expires !in MIN_EXPIRES_S..MAX_EXPIRES_S)
            bad("expires_in_seconds must be 60 to $MAX_EXPIRES_S (7 days).")

        val img = b.optJSONObject("image")
        // gallery_id accepts a number or a numeric string.
        val galleryId = img?.let {
            // optString turns the number 42 into "42", which parses to 42L. A non-numeric string
            // fails toLongOrNull and is rejected.
            if (it.has("gallery_id")) it.optString("gallery_id").toLongOrNull()
                ?: bad("image.gallery_id must be a gallery id.")
            else null
        }
        val dataBase64 = img?.let { if (it.has("data_base64")) it.optString("data_base64") else null }
        // Roughly the base64 length of IMAGE_MAX_BYTES.
        if (dataBase64 != null && dataBase64.length > 2796206)
            bad("image is limited to ${IMAGE_MAX_BYTES / (1024 * 1024)} MB.")
        // An image object needs at least one source; supplying both gallery_id and data_base64 is
        // not rejected here.
        if (img != null && galleryId == null && dataBase64 == null)
            bad("image needs gallery_id or data_base64.")
        if (img != null && (kind == IKind.HTML || kind == IKind.TEXT))
            bad("image is for notices and questions; put pictures in the card as data:image/* instead.")

        val speak = b.optBoolean("speak", false)
        val stack = stackFields(b, kind)
        // Only a JSON true or false passes. The string "true" is not a Boolean from opt, so it is
        // rejected.
        val noTakeover = if (b.has("no_takeover")) {
            (b.opt("no_takeover") as? Boolean
                ?: bad("no_takeover must be true or false."))
        } else false

        return Draft(kind, title, text, controls, priority, speak, expires, galleryId, dataBase64, html,
            stack.first, stack.second, stack.third, noTakeover)
    }

    /**
     * stack/stack_index/swipe_answer are only legal on an html card.
     */
    private fun stackFields(b: JSONObject, kind: IKind): Triple<String?, Int?, SwipeAnswer?> {
        // given treats an explicit JSON null as absent, so a non-html card may send "stack": null
        // without error.
        fun given(k: String) = b.has(k) && !b.isNull(k)
        if (kind != IKind.HTML) {
            // Only the first of the three keys found is named in the error.
            listOf("stack", "stack_index", "swipe_answer").firstOrNull(::given)
                ?.let { bad("$it is only for kind html.") }
            return Triple(null, null, null)
        }
        val stack = if (given("stack")) {
            (b.opt("stack") as? String)?.trim()
                ?.takeIf { ID_RE.matches(it) }
                ?: bad("stack must be 1-32 letters, digits, - or _.")
        } else null
        // The integral test compares the double with its long value. For example, 3.0 passes as 3,
        // 3.5 fails, and 10 fails the range 0 until STACK_MAX.
        val index = if (given("stack_index")) {
            if (stack == null) bad("stack_index needs stack.")
            (b.opt("stack_index") as? Number)
                ?.takeIf { n -> n.toDouble() == n.toLong().toDouble() }
                ?.toInt()
                ?.takeIf { it in 0 until STACK_MAX }
                ?: bad("stack_index must be a whole number 0 to 9.")
        } else null
        val swipe = if (given("swipe_answer")) {
            if (stack == null) bad("swipe_answer needs stack (a single card is never swiped).")
            // optJSONObject yields null for a non-object value, which falls through to the error.
            // Both the left and right labels are required.
            b.optJSONObject("swipe_answer")?.let {
                SwipeAnswer(swipeLabel(it, "left"), swipeLabel(it, "right"))
            } ?: bad("swipe_answer must be {\"left\": label, \"right\": label}.")
        } else null
        return Triple(stack, index, swipe)
    }

    /** A swipe_answer label: 1-20 characters, trimmed. */
    private fun swipeLabel(o: JSONObject, key: String): String =
        (o.opt(key) as? String)?.trim()
            ?.takeIf { it.length in 1..SWIPE_LABEL_MAX }
            ?: bad("swipe_answer.$key must be a label of 1-$SWIPE_LABEL_MAX characters.")

    /**
     * A non-empty package takes precedence and any url is ignored. The package name itself becomes
     * the shown text.
     */
    fun link(o: JSONObject, i: Int, id: String, label: String): Control.Link {
        val pkg = o.optString("package", "").trim()
        if (pkg.isNotEmpty()) {
            // PKG_RE needs at least two dot-separated segments, each starting with a letter. For
            // example, "com.example" passes and "example" fails.
            if (!PKG_RE.matches(pkg) || pkg.length > 120)
                bad("controls[$i].package must be an Android package name.")
            return Control.Link(id, label, null, pkg, pkg)
        }
        val url = o.optString("url", "").trim()
        // An empty or over-long url gets the same message as a missing one.
        if (url.isEmpty() || url.length > 2000) bad("controls[$i] needs url or package.")
        val shown = linkShownAs(url)
            ?: bad("controls[$i].url must be https:, geo:, tel: or mailto:.")
        return Control.Link(id, label, url, null, shown)
    }

    /** Format-only URL screening; null = scheme not allowed. Returns the shown form. */
    fun linkShownAs(url: String): String? {
        // A string that java.net.URI cannot parse yields null, which link turns into the scheme
        // error.
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        return when (u.scheme?.lowercase()) {
            "https" -> u.host?.lowercase()?.takeIf { it.isNotEmpty() && u.userInfo == null }
            "geo" -> "Map: " + url.removePrefix("geo:").take(40)
            "tel" -> "Phone: " + url.removePrefix("tel:").take(30)
            "mailto" -> "Email: " + url.removePrefix("mailto:").substringBefore('?').take(40)
            else -> null
        }
    }

    // ── Answer validation.

    fun checkAnswer(controls: List<Control>, button: String?, values: Map<String, String>): JSONObject {
        // A named button must match the id of a Button control; a text or choice id does not
        // count.
        if (button != null && controls.none { it is Control.Button && it.id == button })
            throw InteractionError("invalid_parameter", "No button \"$button\".")
        val vs = JSONObject()
        for ((id, v) in values) {
            // Each value must target a Text or Choice control. Text is cut to ANSWER_TEXT_MAX, and
            // a choice must equal one of its stored options exactly, including case.
            when (val c = controls.firstOrNull { it.id == id }) {
                is Control.Text -> vs.put(id, v.take(ANSWER_TEXT_MAX))
                is Control.Choice -> {
                    if (!c.options.contains(v))
                        throw InteractionError("invalid_parameter", "\"$v\" is not an option of $id.")
                    vs.put(id, v)
                }
                else -> throw InteractionError("invalid_parameter", "No text or choice control \"$id\".")
            }
        }
        // An answer with no button and an empty values map is rejected.
        if (button == null && vs.length() == 0)
            throw InteractionError("invalid_parameter", "An answer needs a button or a value.")
        // The stored form is {"button": id or JSON null, "values": {...}}.
        return JSONObject().put("button", button ?: JSONObject.NULL).put("values", vs)
    }

    const val NOTICES_PER_HOUR = 30
    const val OPEN_QUESTIONS_PER_AGENT = 5
    /**
     * 7 × 86400 = 604800 seconds.
     */
    const val MAX_EXPIRES_S = 7L * 86400          // 7 days
    const val MIN_EXPIRES_S = 60L
    const val DEFAULT_EXPIRES_S = 86400L
    const val TITLE_MAX = 80
    const val TEXT_MAX = 2000
    const val ANSWER_TEXT_MAX = 2000
    const val LABEL_MAX = 40
    const val MAX_CONTROLS = 6
    /**
     * Used as the exclusive bound in stackFields, so stack_index ranges from 0 to 9.
     */
    const val STACK_MAX = 10
    const val SWIPE_LABEL_MAX = 20

    /**
     * Anchored, so every character of the id must be a letter, digit, underscore or hyphen, and
     * the length must be 1 to 32.
     */
    private val ID_RE = Regex("^[A-Za-z0-9_-]{1,32}$")
    private val PKG_RE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
}
