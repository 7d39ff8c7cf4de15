/*
 * Holds a fixed HTML fragment of builder guidance for applet authors as one compile-time string
 * constant. The fragment is a run of paragraphs and card sections and has no surrounding html,
 * head or body element. It walks a reader through four numbered steps plus an optional native one:
 * find the needed capabilities, let the phone run the routine, adapt an HTML card, and verify,
 * pause and stop. The object has no state and no methods, so nothing here depends on call order.
 */
package cc.sylatro.app.api

/**
 * The string's lines start at column zero and no trimIndent call is made, since that call would
 * stop the value from being a const. The text is therefore stored exactly as written, including
 * the newline before the closing quotes. Because the value is a const, Kotlin inlines it at each
 * use site, and code compiled against an older copy keeps the old text until it is rebuilt. Text
 * inside the pre element is still parsed as HTML, so any less-than sign or ampersand added to the
 * sample script must be written as an entity. The fragment has no style element, so the card class
 * only looks different where the embedding page styles it.
 */
object AppletBuildGuide {
    /**
     * A raw string, so backslashes stay literal and no escaping applies. A dollar sign followed by
     * a name or brace would become a template, and then this would no longer compile as a const.
     * The inline script accepts either window.Sylatro or window.Bridget, the same two spellings
     * that BrandHeaders carries. It registers the sylatro:answered listener before calling
     * respond, with once set, so a fast acknowledgement is not missed and only the first one fires
     * it. Its pause check reads body.user_paused rather than trusting result.ok alone, which
     * follows the text's own rule of checking the expected state, not HTTP success. The prose
     * names concrete paths and fields: /v1/watches/{id}/pause with user_paused, deleted on DELETE,
     * wait=55 on interactions, answer.data, keep_assets=true and the html-connection-test sample.
     * If any of those contracts change, update this text to match.
     */
    const val HTML = """<p>Start with one useful outcome: what should the phone notice, decide or show, and how will the owner know it worked? Most applets combine existing phone features with an HTML card. They need no native build or APK installation.</p>
<section class="card"><h3>1. Find just the pieces you need</h3>
<p>Read the <a href="https://applets.example/learn/start.md">short builder starter</a>, then search the <a href="https://applets.example/learn/catalog-index.json">compact capability index</a>. Follow only the selected capability detail, for example <a href="https://applets.example/learn/capabilities/v1.watches.json">v1.watches</a> or <a href="https://applets.example/learn/capabilities/v1.interactions.json">v1.interactions</a>, and its exact operation schema. The full catalog and endpoint reference are bulk references, not required first reads.</p>
<p>Choose the closest recipe: <a href="https://applets.example/recipes/pet-monitor/">pet activity</a>, <a href="https://applets.example/recipes/room-change-watcher/">room changes</a>, <a href="https://applets.example/recipes/receipt-scanner/">receipt OCR</a>, <a href="https://applets.example/recipes/voice-notebook/">voice notes</a>, <a href="https://applets.example/recipes/daily-briefing-panel/">daily briefing</a> or <a href="https://applets.example/recipes/external-device-dashboard/">device dashboard</a>. Each separates public composition from native-only behavior and names controller work.</p>
<p>After the owner authorizes connection, use the paired base URL and credentials; check <code>GET /v1/health</code>, <code>GET /v1/capabilities</code> and the installed guide. Source documentation, released APK, installed support and ready-to-use access are different states. Confirm grants, switches, Android permissions/resources and unlock requirements before running. A public example grants no access.</p></section>
<section class="card"><h3>2. Let the phone run the routine</h3>
<ul><li><b>Watch:</b> <code>POST /v1/watches</code> runs bounded sensing, local filtering, optional Jev/Clef decisions, tally and rules on the phone while your controller is offline. Use an explicit interval, expiry and paid-call cap. Camera <code>model:none</code> is free image-change detection, not object or danger recognition.</li>
<li><b>Schedule:</b> <code>POST /v1/schedule</code> runs an owner-approved manifest on the phone. Inspect and merge the existing manifest first; a new submission awaiting owner approval is not active. Android doze can delay runs.</li>
<li><b>Controller:</b> use a controller for integrations or reasoning the phone cannot perform. Its timers, subscriptions, receipt/notebook storage and synthesized briefings stop when that process stops. A card is not a background controller; bridge actions work while the card is open without your controller, subject to the same grants.</li></ul>
<p>Jev answers typed text/photo questions; Clef also handles bounded audio/video through the documented decision service. These are remote calls, require internet and share current quotas/budget. Free camera comparison may reuse an older answer until its configured freshness limit; a reused result is not new model evidence. Inspect usage and skipped checks. Read <a href="https://applets.example/learn/decisions.md">decision contracts, costs and limits</a> before adding inference.</p>
<p>External devices need a supported adapter, owner-authorized enrollment, the correct agent grant and the phone on the required local network. Listing an enrolled device does not probe it or prove it online. Native Pet Monitor Auto camera selection, bounded pan search and portal are separate from a generic camera watch; do not claim the recipe inherits them.</p></section>
<section class="card"><h3>3. Adapt a complete, attractive HTML card</h3>
<p>Start from the <a href="https://applets.example/recipes/room-change-watcher/request.json">complete room-change card body</a> or <a href="https://applets.example/recipes/receipt-scanner/request.json">editable receipt card body</a>; these contain real styled HTML for <code>POST /v1/interactions</code>, not a URL for the phone to load. Follow the recipe to create the watch first and bind its returned ID, or select the authorized image ID. Templates make no capture or polling call on load. Keep their loading, empty, stale, error, paused and stopped states.</p>
<p>For a first authorized connection check use <code>GET /v1/samples?id=html-connection-test</code>. Keep its response bridge and confirm the answer. Show rich HTML adapted from existing templates for owner-visible tests. A notification being delivered is not proof that the card opened or the owner answered.</p>
<p>HTML runs offline, with inline styles/scripts, data images and no network access. No keys belong in the page. The posting agent's grants and switches govern each bridge call. Use the real completion contracts:</p>
<pre>const bridge = window.Sylatro || window.Bridget;
// watchId is the real ID returned by this agent's watch creation.
const result = await bridge.act({
  method: 'POST', path: '/v1/watches/' + watchId + '/pause',
  body: {paused: true}
});
if (!result.ok || result.body.user_paused !== true) {
  // Show the error; do not claim the watch paused.
}
// One pending answer for this card's current question view.
// Register before responding, so a fast acknowledgement is not missed.
document.addEventListener('sylatro:answered', function () {
  // Sylatro saved the answer. Controller execution is still unconfirmed.
}, {once: true});
bridge.respond(JSON.stringify({action: 'archive'}));</pre>
<p>Send the complete HTML body, retain <code>interaction_id</code>, inspect <code>display</code>, then wait with <code>GET /v1/interactions/{id}?wait=55</code> or one event subscription for several cards. Read HTML responses from <code>answer.data</code>. An accepted action resolves to <code>{ok,status,body}</code>; inspect the expected state or ID, not just HTTP success. See <a href="https://applets.example/learn/builder/recipes.md">the template, lifecycle and compatibility guide</a>.</p></section>
<section class="card"><h3>4. Verify, pause and stop</h3>
<p>Test a bounded known example with the owner's authorization. Show the source timestamp, cache reuse and missing coverage. Unavailable cameras, ambiguous audio, skipped quota checks and absent pets are unknown, not negative findings. Verify the owner answer or requested state before reporting success; distinguish parser checks from real device/model results.</p>
<p>Pause a watch with <code>POST /v1/watches/{id}/pause</code> and <code>{paused:true}</code>; confirm <code>user_paused</code>. Resume with false; expiry is unchanged. To change its definition, archive needed tally/history, delete the old watch and create a replacement with a new ID. Stop with <code>DELETE /v1/watches/{id}</code>, confirm <code>deleted</code> matches the saved ID, and follow <code>watch.ended</code> when available. Cancelling its interaction is a separate action.</p>
<p>Schedule pause affects the agent's whole manifest. Remove only this recipe's actions by submitting a replacement if the manifest is shared. A local card Stop button cannot prove an external controller stopped; confirm that job separately. An in-flight capture may finish unless its actual API supports cancellation.</p>
<p>Stopping does not erase every record. Interaction answers, logs, configured capture storage, schedule assets, native history and controller copies have their own lifetimes. Generic watch tally has bounded retention; archive it before deleting the watch. Schedule deletion removes saved assets unless <code>keep_assets=true</code>. Explain what is retained and use each feature's documented deletion controls; never promise that only logs remain.</p></section>
<section class="card"><h3>Optional: add native integration</h3>
<p>Only change the Android app when the existing APIs cannot meet the goal or the owner specifically wants native integration. Follow the repository's current instructions and tested native patterns such as City tour; document ownership, grants, stop/cancellation and retention, then add canonical endpoint/tool descriptions and focused tests. Ordinary recipe applets do not require this step.</p>
<p>Build versions come from <code>tools/allocate-apk-version.py</code>: a locked shared high-water allocator across worktrees, not a git commit count. Preserve every allocated counter, including test allocations and deliberate gaps; never lower, restore or reuse one. Publish only through the supported release rail after its gates. Native/device tests need separate owner authorization and truthful evidence.</p></section>
"""
}
