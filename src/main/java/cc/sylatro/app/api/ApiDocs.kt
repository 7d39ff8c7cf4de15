/*
 * Builds one self-contained HTML page that documents the phone's HTTP API, written into a single
 * StringBuilder in page order. The order is styles, intro and navigation, then the capability
 * cards split by their technical flag, then a fixed applet-building guide. After those come a
 * reference block for every entry in Endpoints.all, the LogGuide prose, the error table from
 * ErrorCatalog and the revision history from ApiChanges. Cards point at endpoints through the key
 * "METHOD fullPath", and their short endpoint blocks link to anchors that only the full reference
 * copy defines. Plain text passes through escapeHtml, and prose that may hold backtick code spans
 * passes through md.
 */
package cc.sylatro.app.api

/**
 * Renders the agent-facing HTML guide to Sylatro's HTTP API.
 */
object ApiDocs {
    /**
     * A group of related API abilities. [endpoints] names entries in
     * [Endpoints.all] by their [endpointKey]; when none match and the stage
     * does not start with "Available", the card shows its spec [ref] as not
     * built yet.
     */
    data class Card(
        val title: String,
        val stage: String,
        val technical: Boolean,
        val what: String,
        val useCase: String,
        val options: List<String>,
        val endpoints: List<String>,
        val ref: String
    )

    /**
     * Lowercases the text, then turns each run of characters outside a-z and 0-9 into one hyphen
     * and trims hyphens from both ends. For example "GET /v1/watches/{id}/pause" becomes
     * "get-v1-watches-id-pause", and "Build an applet" becomes "build-an-applet". Card ids, the
     * applet heading id and endpoint anchors all use it, so a link matches only when it is built
     * from the same input text.
     */
    fun slug(s: String): String =
        s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /**
     * Gives the hosted page URL with the anchor that card() assigns to a card with this title, so
     * the title must be passed exactly as it appears on the card.
     */
    fun link(title: String): String = "$URL#${slug(title)}"

    /** Page with the applet builder instructions. */
    const val APPLET_URL = "https://site.example/recipes/build-an-applet/"
    /**
     * Used both as the heading text and, through slug, as the heading id and the navigation link
     * target. A change here therefore moves both at once.
     */
    const val APPLET_TITLE = "Build an applet"

    /**
     * Joins the method and the full path with one space, for example "GET /v1/health".
     * Card.endpoints entries must match this form exactly or find will not resolve them.
     */
    fun endpointKey(e: EndpointSpec): String = "${e.method} ${e.fullPath}"

    /**
     * The "ep-" prefix keeps endpoint anchors apart from card ids, which are slugged from titles
     * without a prefix. For example "GET /v1/health" becomes "ep-get-v1-health".
     */
    private fun epAnchor(e: EndpointSpec): String =
        "ep-${slug("${e.method} ${e.fullPath}")}"

    /**
     * Scans Endpoints.all in order and returns the first spec whose key matches, or null when
     * there is none. card() drops the nulls, so an unknown key is left out of the page without any
     * error.
     */
    fun find(key: String): EndpointSpec? = Endpoints.all.firstOrNull { endpointKey(it) == key }

    /**
     * The ampersand must be replaced first. Otherwise the ampersands added for the other entities
     * would be escaped again, turning "&lt;" into "&amp;lt;".
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Escaping runs before the backtick replacement, so code spans keep their escaped content. For
     * example "use `a<b`" becomes "use <code>a&lt;b</code>". An unpaired backtick stays as literal
     * text.
     */
    private fun md(s: String): String = escapeHtml(s).replace(Regex("`([^`]+)`"), "<code>$1</code>")

    /**
     * Only appVersion is escaped among the header values; the revision number and all catalog
     * contents come from Endpoints, LogGuide, ErrorCatalog and ApiChanges. Each call builds a
     * fresh page with no state kept between calls.
     */
    fun html(cards: List<Card>, appVersion: String): String {
        // The helpers card, appletGuide and endpoint all append to this same builder, so the order
        // of calls below is the order of sections on the page.
        val sb = StringBuilder()
        sb.append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n")
        sb.append("<title>Sylatro API</title><style>\n")
        // Light colours are set as custom properties on :root and replaced as a whole by the
        // prefers-color-scheme dark block. The :target rules outline a card or endpoint block when
        // it is reached through an anchor link, and scroll-margin-top keeps it clear of the top
        // edge. The chip classes now and next match the values chosen in card().
        sb.append(
            ":root{--bg:#F8F9FF;--card:#E6EBF5;--ink:#151B27;--muted:#3C4558;--line:#B5BFD2;--accent:#1F5BD6;" +
                "--ok:#C3EFCD;--okink:#00210B;--next:#D6E2FF;--nextink:#001849;--code:#D7DEEC}\n" +
                "@media (prefers-color-scheme:dark){:root{--bg:#0B0F17;--card:#1A2130;--ink:#E1E6F2;--muted:#BAC4D8;" +
                "--line:#3D475C;--accent:#ADC6FF;--ok:#005226;--okink:#9CF6B4;--next:#1B4AAE;--nextink:#DCE6FF;--code:#262F42}}\n" +
                "*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--ink);font:16px/1.5 system-ui,-apple-system,Segoe UI,Roboto,sans-serif}\n" +
                "main{max-width:860px;margin:0 auto;padding:24px 16px 64px}h1{font-size:28px;margin:0 0 4px}h2{font-size:22px;margin:40px 0 12px}\n" +
                ".sub{color:var(--muted)}section.card{background:var(--card);border-radius:12px;padding:16px;margin:12px 0;scroll-margin-top:16px}\n" +
                "section.card:target{outline:2px solid var(--accent)}h3{margin:6px 0 4px;font-size:19px}.chip{display:inline-block;font-size:12px;font-weight:600;" +
                "padding:2px 8px;border-radius:6px;background:var(--code);color:var(--muted)}\n" +
                ".chip.now{background:var(--ok);color:var(--okink)}.chip.next{background:var(--next);color:var(--nextink)}\n" +
                ".label{color:var(--accent);font-size:13px;font-weight:600;margin-top:10px}.use{font-style:italic;color:var(--muted)}\n" +
                "code,pre{font-family:ui-monospace,SFMono-Regular,Menlo,monospace;font-size:13px}code{background:var(--code);padding:1px 4px;border-radius:4px}\n" +
                "pre{background:var(--code);padding:10px;border-radius:8px;overflow-x:auto;white-space:pre-wrap;word-break:break-word}\n" +
                ".ep{border-top:1px solid var(--line);margin-top:12px;padding-top:10px;scroll-margin-top:16px}.ep:target{outline:2px solid var(--accent);border-radius:8px}\n" +
                "table{border-collapse:collapse;width:100%;font-size:14px}td,th{border-bottom:1px solid var(--line);padding:6px 4px;text-align:left;vertical-align:top}\n" +
                "a{color:var(--accent)}nav a{margin-right:12px}ul{margin:4px 0 4px 20px;padding:0}\n" +
                "</style></head><body><main>"
        )
        sb.append("<h1>Sylatro API</h1>")
        // Angle brackets in the placeholder URL and header are written as ready-made entities
        // because this literal does not go through escapeHtml.
        sb.append(
            "<p class=\"sub\">Sylatro: Unlock your device. Unleash agentic applets. \u00b7 Version ${escapeHtml(appVersion)}, API revision ${ApiChanges.CURRENT}. " +
                "What an AI agent can ask an Android phone to do, and the exact calls. " +
                "Base URL <code>http://&lt;phone&gt;:8734/v1</code> on the owner's Tailscale network; " +
                "every call needs <code>Authorization: Bearer &lt;key&gt;</code> except where noted. " +
                "A running phone also serves this live at <code>GET /v1/guide</code> " +
                "and <code>GET /v1/openapi.json</code>.</p>"
        )
        // Each href must equal an id written later: abilities and technical by the loop below, the
        // slugged applet title by appletGuide, then reference, errors and revisions.
        sb.append(
            "<nav><a href=\"#abilities\">Supported Agent Requests</a><a href=\"#technical\">How it works</a>" +
                "<a href=\"#${slug(APPLET_TITLE)}\">$APPLET_TITLE</a><a href=\"#reference\">All endpoints</a>" +
                "<a href=\"#errors\">Errors</a><a href=\"#revisions\">Revisions</a></nav>"
        )
        // Each card goes under exactly one of the two headings, because the filter compares the
        // Boolean technical flag to false for the first heading and true for the second. Within a
        // heading, cards keep their input order.
        for ((anchor, title, tech) in listOf(
            Triple("abilities", "Supported Agent Requests:", false),
            Triple("technical", "How Sylatro works", true)
        )) {
            sb.append("<h2 id=\"$anchor\">${escapeHtml(title)}</h2>")
            // Card ids are slugs of titles, so two cards whose titles slug to the same text would
            // share an id and link.
            cards.filter { it.technical == tech }.forEach { card(sb, it) }
        }
        appletGuide(sb)
        sb.append("<h2 id=\"reference\">All endpoints</h2>")
        // This is the only place where endpoint blocks are written with their id. Because find
        // also searches Endpoints.all, every "details" link inside a card has a target here.
        Endpoints.all.forEach { endpoint(sb, it) }
        // Activity-history prose from LogGuide, without its first line.
        sb.append("<section class=\"card\" id=\"complete-history\"><h2>Activity history and device diagnostics</h2>")
        // The first line of the LogGuide text is skipped and blank lines are removed. Each
        // remaining line becomes its own paragraph, so a sentence wrapped across two lines would
        // be split into two paragraphs.
        LogGuide.markdown.lineSequence().drop(1).filter { it.isNotBlank() }.forEach {
            sb.append("<p>${md(it)}</p>")
        }
        sb.append("</section>")
        sb.append("<h2 id=\"errors\">Errors</h2>")
        sb.append("<p>Errors are <code>{\"error\",\"message\",\"request_id\"}</code> with these codes.</p>")
        sb.append("<table><tr><th>HTTP</th><th>Code</th><th>Meaning</th><th>The agent should</th></tr>")
        // Only catalog entries marked built are listed. The HTTP status and code are written as
        // they are, while the meaning and advice columns may use backtick code spans.
        ErrorCatalog.all.filter { it.built }.forEach {
            sb.append("<tr><td>${it.http}</td><td><code>${it.code}</code></td><td>${md(it.meaning)}</td><td>${md(it.agentShould)}</td></tr>")
        }
        sb.append("</table>")
        sb.append("<h2 id=\"revisions\">API revisions</h2>")
        // reversed() returns a new list and leaves ApiChanges.revisions unchanged. The last listed
        // revision is shown first.
        ApiChanges.revisions.reversed().forEach { rev ->
            sb.append("<p><b>Revision ${rev.revision}</b> (app ${escapeHtml(rev.appVersion)}, ${escapeHtml(rev.date)})</p><ul>")
            rev.items.forEach { item ->
                val ep = item.endpoint?.let { " <code>${escapeHtml(it)}</code>" } ?: ""
                // The optional endpoint comes from the line above, where it was escaped as plain
                // text and given a leading space. A null endpoint adds nothing to the item.
                sb.append("<li>${md(item.what)}$ep</li>")
            }
            sb.append("</ul>")
        }
        sb.append("</main></body></html>")
        return sb.toString()
    }

    /**
     * Writes static guidance that does not depend on the cards or the catalogs. Its heading id is
     * the slug of APPLET_TITLE, which the navigation link in html also uses.
     */
    private fun appletGuide(sb: StringBuilder) {
        val t = slug(APPLET_TITLE)
        sb.append("<h2 id=\"$t\">$APPLET_TITLE</h2>")
        // Links to the hosted copy of the same instructions, so an agent can read them without
        // loading this whole page.
        sb.append("<p><a href=\"$APPLET_URL\">Open the compact applet builder instructions</a> without loading the full API reference.</p>")
        sb.append(
            "<p>Start with one useful outcome: what should the phone notice, decide or show, and how will the owner know it worked? " +
                "Most applets combine existing phone features with an HTML card. They need no native build or APK installation.</p>\n"
        )
        // This markup is written as it stands with no escaping, so any angle brackets or
        // ampersands that should show as text must already be entities. The pre block shows its
        // sample code inside the literal itself.
        sb.append(
            "<section class=\"card\"><h3>1. Find just the pieces you need</h3>\n" +
                "<p>Read the <a href=\"https://site.example/learn/start.md\">short builder starter</a>, then search the " +
                "<a href=\"https://site.example/learn/catalog-index.json\">compact capability index</a>. Follow only the selected capability detail, " +
                "for example <a href=\"https://site.example/learn/capabilities/v1.watches.json\">v1.watches</a> or " +
                "<a href=\"https://site.example/learn/capabilities/v1.interactions.json\">v1.interactions</a>, and its exact operation schema. " +
                "The full catalog and endpoint reference are bulk references, not required first reads.</p>\n" +
                "<p>Choose the closest recipe: <a href=\"https://site.example/recipes/pet-monitor/\">pet activity</a>, " +
                "<a href=\"https://site.example/recipes/room-change-watcher/\">room changes</a>, " +
                "<a href=\"https://site.example/recipes/receipt-scanner/\">receipt OCR</a>, " +
                "<a href=\"https://site.example/recipes/voice-notebook/\">voice notes</a>, " +
                "<a href=\"https://site.example/recipes/daily-briefing-panel/\">daily briefing</a> or " +
                "<a href=\"https://site.example/recipes/external-device-dashboard/\">device dashboard</a>. Each separates public composition from native-only behavior and names controller work.</p>\n" +
                "<p>After the owner authorizes connection, use the paired base URL and credentials; check <code>GET /v1/health</code>, " +
                "<code>GET /v1/capabilities</code> and the installed guide. Source documentation, released APK, installed support and ready-to-use " +
                "access are different states. Confirm grants, switches, Android permissions/resources and unlock requirements before running. " +
                "A public example grants no access.</p></section>\n" +
                "<section class=\"card\"><h3>2. Let the phone run the routine</h3>\n" +
                "<ul><li><b>Watch:</b> <code>POST /v1/watches</code> runs bounded sensing, local filtering, optional Jev/Clef decisions, tally and rules on the phone while your controller is offline. Use an explicit interval, expiry and paid-call cap. Camera <code>model:none</code> is free image-change detection, not object or danger recognition.</li>\n" +
                "<li><b>Schedule:</b> <code>POST /v1/schedule</code> runs an owner-approved manifest on the phone. Inspect and merge the existing manifest first; a new submission awaiting owner approval is not active. Android doze can delay runs.</li>\n" +
                "<li><b>Controller:</b> use a controller for integrations or reasoning the phone cannot perform. Its timers, subscriptions, receipt/notebook storage and synthesized briefings stop when that process stops. A card is not a background controller; bridge actions work while the card is open without your controller, subject to the same grants.</li></ul>\n" +
                "<p>Jev answers typed text/photo questions; Clef also handles bounded audio/video through the documented decision service. These are remote calls, require internet and share current quotas/budget. Free camera comparison may reuse an older answer until its configured freshness limit; a reused result is not new model evidence. Inspect usage and skipped checks. Read <a href=\"https://site.example/learn/decisions.md\">decision contracts, costs and limits</a> before adding inference.</p>\n" +
                "<p>External devices need a supported adapter, owner-authorized enrollment, the correct agent grant and the phone on the required local network. Listing an enrolled device does not probe it or prove it online. Native Pet Monitor Auto camera selection, bounded pan search and portal are separate from a generic camera watch; do not claim the recipe inherits them.</p></section>\n" +
                "<section class=\"card\"><h3>3. Adapt a complete, attractive HTML card</h3>\n" +
                "<p>Start from the <a href=\"https://site.example/recipes/room-change-watcher/request.json\">complete room-change card body</a> or " +
                "<a href=\"https://site.example/recipes/receipt-scanner/request.json\">editable receipt card body</a>; these contain real styled HTML for " +
                "<code>POST /v1/interactions</code>, not a URL for the phone to load. Follow the recipe to create the watch first and bind its returned ID, " +
                "or select the authorized image ID. Templates make no capture or polling call on load. Keep their loading, empty, stale, error, paused and stopped states.</p>\n" +
                "<p>For a first authorized connection check use <code>GET /v1/samples?id=html-connection-test</code>. Keep its response bridge and " +
                "confirm the answer. Show rich HTML adapted from existing templates for owner-visible tests. A notification being delivered is not proof " +
                "that the card opened or the owner answered.</p>\n" +
                "<p>HTML runs offline, with inline styles/scripts, data images and no network access. No keys belong in the page. The posting agent's grants and switches govern each bridge call. Use the real completion contracts:</p>\n" +
                "<pre>const bridge = window.Sylatro || window.Bridget;\n" +
                "// watchId is the real ID returned by this agent's watch creation.\n" +
                "const result = await bridge.act({\n  method: 'POST', path: '/v1/watches/' + watchId + '/pause',\n" +
                "  body: {paused: true}\n});\n" +
                "if (!result.ok || result.body.user_paused !== true) {\n  // Show the error; do not claim the watch paused.\n}\n" +
                "// One pending answer for this card's current question view.\n" +
                "// Register before responding, so a fast acknowledgement is not missed.\n" +
                "document.addEventListener('sylatro:answered', function () {\n" +
                "  // Sylatro saved the answer. Controller execution is still unconfirmed.\n" +
                "}, {once: true});\n" +
                "bridge.respond(JSON.stringify({action: 'archive'}));</pre>\n" +
                "<p>Send the complete HTML body, retain <code>interaction_id</code>, inspect <code>display</code>, then wait with " +
                "<code>GET /v1/interactions/{id}?wait=55</code> or one event subscription for several cards. Read HTML responses from <code>answer.data</code>. An accepted action resolves to <code>{ok,status,body}</code>; inspect the expected state or ID, not just HTTP success. " +
                "See <a href=\"https://site.example/learn/builder/recipes.md\">the template, lifecycle and compatibility " +
                "guide</a>.</p></section>\n" +
                "<section class=\"card\"><h3>4. Verify, pause and stop</h3>\n" +
                "<p>Test a bounded known example with the owner's authorization. Show the source timestamp, cache reuse and missing coverage. Unavailable " +
                "cameras, ambiguous audio, skipped quota checks and absent pets are unknown, not negative findings. Verify the owner answer or requested " +
                "state before reporting success; distinguish parser checks from real device/model results.</p>\n" +
                "<p>Pause a watch with <code>POST /v1/watches/{id}/pause</code> and <code>{paused:true}</code>; confirm <code>user_paused</code>. " +
                "Resume with false; expiry is unchanged. To change its definition, archive needed tally/history, delete the old watch and create a replacement with a new ID. " +
                "Stop with <code>DELETE /v1/watches/{id}</code>, confirm <code>deleted</code> matches the saved ID, and follow <code>watch.ended</code> when available. " +
                "Cancelling its interaction is a separate action.</p>\n" +
                "<p>Schedule pause affects the agent's whole manifest. Remove only this recipe's actions by submitting a replacement if the manifest is shared. A local card Stop button cannot prove an external controller stopped; confirm that job separately. An in-flight capture may finish unless its actual API supports cancellation.</p>\n" +
                "<p>Stopping does not erase every record. Interaction answers, logs, configured capture storage, schedule assets, native history and controller copies have their own lifetimes. Generic watch tally has bounded retention; archive it before deleting the watch. Schedule deletion removes saved assets unless <code>keep_assets=true</code>. Explain what is retained and use each feature's documented deletion controls; never promise that only logs remain.</p></section>\n" +
                "<section class=\"card\"><h3>Optional: add native integration</h3>\n" +
                "<p>Only change the Android app when the existing APIs cannot meet the goal or the owner specifically wants native integration. Follow the repository's current instructions and tested native patterns such as City tour; document ownership, grants, stop/cancellation and retention, then add canonical endpoint/tool descriptions and focused tests. Ordinary recipe applets do not require this step.</p>\n" +
                "<p>Build versions come from <code>tools/allocate-apk-version.py</code>: a locked shared high-water allocator across worktrees, not a git commit count. Preserve every allocated counter, including test allocations and deliberate gaps; never lower, restore or reuse one. Publish only through the supported release rail after its gates. Native/device tests need separate owner authorization and truthful evidence.</p></section>\n"
        )
    }

    /**
     * Renders one card. The plain text fields go through escapeHtml, so backticks in a card's text
     * show as literal characters and not as code.
     */
    private fun card(sb: StringBuilder, c: Card) {
        // The stage is matched by prefix, so "Available now" gives "now" and "Next release" gives
        // "next". Any other stage gives an empty string, which leaves only the base chip styling.
        val chip = when {
            c.stage.startsWith("Available") -> "now"
            c.stage.startsWith("Next") -> "next"
            else -> ""
        }
        // This id is the anchor that link(title) and the page URL point at.
        sb.append("<section class=\"card\" id=\"${slug(c.title)}\">")
        sb.append("<span class=\"chip $chip\">${escapeHtml(c.stage)}</span>")
        sb.append("<h3>${escapeHtml(c.title)}</h3>")
        sb.append("<p>${escapeHtml(c.what)}</p>")
        // The Options label and list are left out entirely when there are no options.
        if (c.options.isNotEmpty()) {
            sb.append("<div class=\"label\">Options</div><ul>")
            c.options.forEach { sb.append("<li>${escapeHtml(it)}</li>") }
            sb.append("</ul>")
        }
        sb.append("<div class=\"label\">For example</div><p class=\"use\">${escapeHtml(c.useCase)}</p>")
        // Keys that match no endpoint are dropped in this step.
        val eps = c.endpoints.mapNotNull { find(it) }
        // There are three outcomes here. Any resolved endpoint shows as a short block. A card with
        // no resolved endpoints whose stage is not "Available..." shows the spec reference as not
        // built. An "Available" card with no resolved endpoints shows no API label at all.
        if (eps.isNotEmpty()) {
            sb.append("<div class=\"label\">API</div>")
            // linkOnly keeps these copies without an id, so the page holds each endpoint id only
            // once, in the full reference, and these copies link to it.
            eps.forEach { endpoint(sb, it, linkOnly = true) }
        } else if (!c.stage.startsWith("Available")) {
            // The ref value is escaped here because it is written into the sentence that names
            // where the planned calls are described.
            sb.append(
                "<div class=\"label\">API</div><p class=\"sub\">Not built yet. Spec ${escapeHtml(
                    c.ref
                )} in <code>docs/sylatro-spec-v2.md</code> describes the planned calls.</p>"
            )
        }
        sb.append("</section>")
    }

    /**
     * With linkOnly false this writes the full reference block with its anchor, parameter tables,
     * return value, errors and example. With linkOnly true it keeps only the header chips, a link
     * to the full block, the summary and the example.
     */
    private fun endpoint(sb: StringBuilder, e: EndpointSpec, linkOnly: Boolean = false) {
        sb.append("<div class=\"ep\"")
        // Only full reference blocks get the id, which keeps anchor ids unique on the page.
        if (!linkOnly) sb.append(" id=\"${epAnchor(e)}\"")
        sb.append(">")
        sb.append("<b><code>${e.method} ${escapeHtml(e.fullPath)}</code></b>")
        // These chips are shown only when the spec turns authentication off or marks the endpoint
        // as idempotent.
        if (!e.auth) sb.append(" <span class=\"chip\">no key needed</span>")
        if (e.idempotent) sb.append(" <span class=\"chip\">Idempotency-Key</span>")
        if (linkOnly) sb.append(" <a href=\"#${epAnchor(e)}\">details</a>")
        // A full stop is always added after the summary, so summaries are expected to end without
        // one.
        sb.append("<p>${md(e.summary)}.</p>")
        if (!linkOnly) {
            if (e.query.isNotEmpty()) {
                sb.append("<table><tr><th>Query</th><th>Type</th><th>What</th></tr>")
                e.query.forEach {
                    // When a parameter lists allowed values, they are added after its description
                    // in parentheses, separated by commas, for example " (on, off)". A null list
                    // adds nothing.
                    sb.append("<tr><td><code>${it.name}</code></td><td>${it.type}</td><td>${md(it.description)}" +
                        (it.enum?.let { vals -> " (${vals.joinToString(", ")})" } ?: "") + "</td></tr>")
                }
                sb.append("</table>")
            }
            if (e.body.isNotEmpty()) {
                sb.append("<table><tr><th>Body</th><th>Type</th><th>What</th></tr>")
                e.body.forEach {
                    // A required body field is marked with " *" after its name.
                    sb.append("<tr><td><code>${it.name}</code>${if (it.required) " *" else ""}</td><td>${it.type}</td><td>${md(it.description)}</td></tr>")
                }
                sb.append("</table>")
            }
            sb.append("<p><b>Returns:</b> ${md(e.returns)}</p>")
            if (e.errors.isNotEmpty()) {
                // The error codes are shown as a comma-separated list of code spans, for example
                // "bad_request, not_found". This paragraph is left out when the list is empty.
                sb.append("<p><b>Errors:</b> " + e.errors.joinToString(", ") { "<code>$it</code>" } + "</p>")
            }
        }
        // The example is escaped, so angle brackets and quotes show as text, and the pre element
        // keeps its line breaks. Every block, including the linkOnly ones, shows its example and
        // closes its div here.
        sb.append("<pre>${escapeHtml(e.example)}</pre></div>")
    }

    /**
     * This is the hosted address of the generated page, and link() appends a card anchor to it.
     */
    const val URL = "https://files.example/docs/api.html"
}
