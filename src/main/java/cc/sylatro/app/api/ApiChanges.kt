/*
 * Holds the ordered record of HTTP API revisions and turns it into JSON replies for clients. The
 * list of Revision entries, each made of Item lines, is the only source of truth. CURRENT is
 * computed from it once, when the object initializes. since slices the list by revision number,
 * and both reply builders work from that slice. json returns the full change log after a given
 * revision plus a fixed links object. whatsNew returns a short teaser, or JSON null for a client
 * that is already up to date. Nothing here changes after initialization, so the functions can be
 * called in any order and give the same answer for the same input.
 */
package cc.sylatro.app.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * The registry of HTTP API additions. The API revision is an integer, separate
 * from the app version: several revisions can ship under one app version. Each
 * entry lists what it added and where.
 */
object ApiChanges {

    /**
     * One line of a revision's change list. what is free text that reaches clients twice:
     * unchanged in each changes entry of json, and as one of the "; "-joined pieces of the
     * whatsNew summary. endpoint defaults to null for changes that have no single route. json
     * writes that null as an explicit JSON null, so every item object always has an endpoint key.
     * Several items share an endpoint with items in other revisions, and nothing here requires
     * endpoints to be unique.
     */
    data class Item(val what: String, val endpoint: String? = null)

    /**
     * One entry of the change log. Only revision takes part in any logic. CURRENT takes the
     * maximum over it, and since keeps the entries whose revision is greater than its argument.
     * appVersion and date are plain strings that json copies to app_version and date as they are,
     * without parsing, checking or sorting. If two entries carried the same revision number, both
     * would appear together in since results and both would count in new_revisions. CURRENT would
     * not change.
     */
    data class Revision(
        /** The API revision this entry introduced. */
        val revision: Int,
        /** App version that first shipped it (informational only). */
        val appVersion: String,
        /** ISO date it shipped. */
        val date: String,
        val items: List<Item>,
    )

    /** Oldest first. */
    val revisions: List<Revision> = listOf(
        // API revision 1 — the first API.
        Revision(
            revision = 1,
            appVersion = "1.3.0",
            date = "2026-10-27",
            items = listOf(
                Item("Health, capabilities (enabled / ready / blocked_reason), this guide and OpenAPI", "/v1/health"),
                Item("Camera photo with size presets and raw=1", "/v1/camera/snapshot"),
                Item("Microphone clip, 1-120 s", "/v1/mic/record"),
                Item("Gallery list", "/v1/gallery/recent"),
                Item("One gallery photo, any size, raw=1", "/v1/gallery/photo/{id}"),
                Item("Newest screenshot or photo; since + wait for the next one", "/v1/image/last"),
                Item("Log: query, follow live, stats, export, notes; /v1/audit alias", "/v1/log"),
                Item("Idempotency-Key on POSTs; pending (202) schema", null),
                Item("The bridget helper download", "/v1/tools/bridget"),
            ),
        ),
        // API revision 2 — agent-filed bug reports and feature requests.
        Revision(
            revision = 2,
            appVersion = "1.4.0",
            date = "2026-10-27",
            items = listOf(
                Item("File a bug report or feature request (any agent)", "/v1/feedback"),
                Item("Developer agents: list and read reports, move their status", "/v1/feedback/{id}/status"),
            ),
        ),
        // API revision 3 — camera zoom, and the revision channel itself.
        Revision(
            revision = 3,
            appVersion = "1.4.4",
            date = "2026-10-27",
            items = listOf(
                Item("Camera zoom: \"zoom\": 0.5 (ultra-wide) to the phone's maximum; range in /v1/capabilities", "/v1/camera/snapshot"),
                Item("API revisions: X-Bridget-API-Revision on every reply, X-Bridget-Whats-New until you've caught up, and this list", "/v1/changes"),
            ),
        ),
        // API revision 4 — two-way interactions.
        Revision(
            revision = 4,
            appVersion = "1.5.0",
            date = "2026-10-27",
            items = listOf(
                Item("Interactions: send the owner a notice or a question with buttons, a text reply, a choice or links; read aloud if you ask", "/v1/interactions"),
                Item("Wait for their answer (wait=55), list or cancel your interactions", "/v1/interactions/{id}"),
                Item("Events: answers, closes and expiries for you, oldest first, with long-poll", "/v1/events"),
            ),
        ),
        // API revision 5 — location, speaker output and city tours.
        Revision(
            revision = 5,
            appVersion = "1.5.0",
            date = "2026-10-27",
            items = listOf(
                Item("Location with altitude, speed, heading and the compass", "/v1/location"),
                Item("Play audio or read text aloud on the phone; newer narration replaces what's queued", "/v1/speaker/play"),
                Item("Speak text with the phone's own voice", "/v1/speaker/say"),
                Item("What's playing; stop your audio", "/v1/speaker"),
                Item("City tour: your running tour (tour.started / tour.tick / tour.question / tour.ended events)", "/v1/tour"),
            ),
        ),
        // API revision 6 — model report, tour briefings, tour photos.
        Revision(
            revision = 6,
            appVersion = "1.5.2",
            date = "2026-10-27",
            items = listOf(
                Item("Report your model and harness; the owner sees it on your agent card", "/v1/me"),
                Item("City tour brief in tour.started and GET /v1/tour: directions relative to them, nearest interesting places when nothing is left here", "/v1/tour"),
                Item("tour.photo: the owner took a photo for you on the tour; fetch it", "/v1/tour/photo/{n}"),
            ),
        ),
        // API revision 7 — HTML cards, live text panels, callbacks, MCP,
        // remote screenshots.
        Revision(
            revision = 7,
            appVersion = "1.5.2",
            date = "2026-10-27",
            items = listOf(
                Item("HTML cards: kind=html draws your own card (offline, Bridget.respond(json) answers)", "/v1/interactions"),
                Item("Live text panel: kind=text, then stream text into it", "/v1/text/stream"),
                Item("Callbacks: the owner can set a callback URL for you; events are POSTed signed with HMAC-SHA256; send a test", "/v1/callback/test"),
                Item("MCP: use Sylatro as an MCP server (Streamable HTTP) with your key", "/v1/mcp"),
                Item("Speaker status: playing shows only your own sound; busy and paused added", "/v1/speaker"),
                Item("End tour: optional tour_id so you only end the tour you mean", "/v1/tour"),
                Item("Screenshot on request: what's on the owner's screen now, nothing saved (once they turn on Screenshots)", "/v1/screen/capture"),
                Item("Gallery with \"Select photos\" access: photo_not_found and /v1/gallery/recent say how the owner allows all", "/v1/gallery/recent"),
            ),
        ),
        // API revision 8 — phone controls, files, media, health records and screen sharing.
        Revision(
            revision = 8,
            appVersion = "1.6.0",
            date = "2026-10-29",
            items = listOf(
                Item("Device context, sensors, flashlight, timed sound/display controls and find-phone ring", "/v1/phone/status"),
                Item("Private file transfers, owner-selected Downloads, Android sharing and clipboard approval", "/v1/files"),
                Item("On-device OCR and transcription; short video and accessible gallery videos", "/v1/ocr"),
                Item("Read-only Health Connect, app usage and opt-in notification text", "/v1/health/records"),
                Item("Owner-approved, per-agent MediaProjection screen-sharing grants", "/v1/screen/grant"),
                Item("Sensors", "/v1/sensors"), Item("Flashlight", "/v1/flashlight"), Item("Phone context", "/v1/phone/context"),
                Item("DND", "/v1/phone/dnd"), Item("Sound", "/v1/phone/sound"), Item("Brightness", "/v1/phone/brightness"),
                Item("Undo timed changes", "/v1/phone/undo"), Item("Ring", "/v1/phone/ring"), Item("Shares", "/v1/shares"),
                Item("Downloads", "/v1/downloads"), Item("Clipboard", "/v1/clipboard"), Item("Video recording", "/v1/camera/video"),
                Item("Gallery videos", "/v1/gallery/videos/recent"), Item("Gallery video bytes", "/v1/gallery/video/{id}"),
                Item("Notification reads", "/v1/notifications"), Item("Usage summaries", "/v1/usage"),
                Item("Shared-screen capture", "/v1/screen/share/capture"),
                Item("Per-agent capability grants, enforced for HTTP and MCP", "/v1/capabilities"),
            ),
        ),
        // API revision 9 — a demo script.
        Revision(
            revision = 9,
            appVersion = "1.6.0",
            date = "2026-10-30",
            items = listOf(
                Item("A demo script: offer the owner a hands-on tour of what you can do, tailored by a few questions", "/v1/demo"),
            ),
        ),
        // API revision 10 — wake words.
        Revision(
            revision = 10,
            appVersion = "1.6.0",
            date = "2026-10-30",
            items = listOf(
                Item("Wake words: the owner maps words like \"hey bridget\" to you; what they say next arrives as a listen.heard event. Your wake words and whether the phone is listening", "/v1/listen"),
                Item("The audio after a wake word, when the owner chose to send it", "/v1/listen/clip/{id}"),
            ),
        ),
        // API revision 11 — sound triggers.
        Revision(
            revision = 11,
            appVersion = "1.6.0",
            date = "2026-10-30",
            items = listOf(
                Item("Listen for any sounds: the owner can have the phone tell you when the room gets loud (sound.heard events), and how it's set", "/v1/sounds"),
                Item("The audio of a sound, when the owner lets sounds send audio", "/v1/sounds/clip/{id}"),
            ),
        ),
        // API revision 12 — late interaction answers.
        Revision(
            revision = 12,
            appVersion = "1.6.0",
            date = "2026-10-30",
            items = listOf(
                Item("Late answers: the owner can still answer a question after it expires; you get interaction.answered with late=true after interaction.expired", "/v1/events"),
            ),
        ),
        // API revision 13 — first-run demo and speaker gating.
        Revision(
            revision = 13,
            appVersion = "1.6.0",
            date = "2026-10-31",
            items = listOf(
                Item("A five-minute first-run demo to offer right after pairing: https://app.example/demo/SKILL.md", null),
                Item("speaker/say and speaker/play reply status \"silenced\" when the phone is on silent, Do Not Disturb or in a call", "/v1/speaker/say"),
                Item("Flashlight on a device without one: capabilities shows blocked_reason no_hardware and the call fails with not_supported", "/v1/flashlight"),
            ),
        ),
        // API revision 14 — one demo entry point: GET /v1/demo starts with the
        // first-run tour.
        Revision(
            revision = 14,
            appVersion = "1.6.0",
            date = "2026-11-01",
            items = listOf(
                Item("The demo has one entry point: GET /v1/demo (MCP tool demo) now starts with the first-run tour, run from cards on the phone, then the menu. The menu asks its questions on a card and every demo ends with a card", "/v1/demo"),
            ),
        ),
        // API revision 15 — reports also go to the Sylatro team, tagged with
        // the phone's details and the reporting agent's.
        Revision(
            revision = 15,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Reports go to the Sylatro team too (unless the owner turns it off), with the phone's details and yours: add agent_info {harness, harness_version, model} when you file one; replies say sent_to_team. Up to 50 reports an hour per agent", "/v1/feedback"),
            ),
        ),
        // API revision 16 — Settings is an API.
        Revision(
            revision = 16,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("App settings: every Sylatro setting and the phone's sound and display settings, with type, allowed values and whether you may change each one (locked_reason, why)", "/v1/settings"),
                Item("Developer agents change settings in one call once the owner turns on App settings; locked ones fail with setting_locked", "/v1/settings"),
            ),
        ),
        // API revision 17 — always Sylatro; all names both ways.
        Revision(
            revision = 17,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Spelled Sylatro everywhere. Headers are now X-Sylatro-* (API revision, what's new, image and audio details, callback signatures); every one is still also sent as X-Bridget-*, so read either"),
                Item("The helper is GET /v1/tools/sylatro (save it as ~/bin/sylatro; it reads SYLATRO_* and ~/.config/sylatro/env, and still BRIDGET_* and ~/.config/bridget/env). /v1/tools/bridget still works", "/v1/tools/sylatro"),
                Item("HTML cards: call Sylatro.respond(json)", "/v1/interactions"),
                Item("health says \"app\": \"Sylatro\"; the MCP server name is sylatro; log filter agent=sylatro (agent=bridget still works); the pairing QR carries \"sylatro\": 1 as well as \"bridget\": 1", "/v1/health"),
            ),
        ),
        // API revision 18 — HTML cards can act: Sylatro.act.
        Revision(
            revision = 18,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("HTML cards act on the phone: Sylatro.act({method, path, body}) runs one of your endpoints at once, as you (your grants and the owner's switches apply), and resolves to {ok, status, body}", "/v1/interactions"),
                Item("action.executed event for every Sylatro.act call, so a card's action is reported even while you're offline", "/v1/events"),
            ),
        ),
        // API revision 19 — interaction samples.
        Revision(
            revision = 19,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Interaction samples: GET /v1/samples has a complete, tested POST body for every kind, styled html cards included, and the exact answer each one produces", "/v1/samples"),
                Item("The demo's cards are styled html cards (step pill, icon, Do it / Skip / End demo); their pages are in GET /v1/samples", "/v1/demo"),
            ),
        ),
        // API revision 20 — stacked cards.
        Revision(
            revision = 20,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Card stacks: post kind=html cards with the same \"stack\" id (optional stack_index) and the owner swipes through them, n of m with a peek of the next card. swipe_answer {left, right} lets a swipe answer a card (answer.data.swipe). Interactions and interaction.answered events carry stack, stack_index (and stack_size)", "/v1/interactions"),
            ),
        ),
        // API revision 21 — warm camera.
        Revision(
            revision = 21,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Arm the camera ahead of a photo: it opens and settles exposure for up to 10 s, so your next snapshot fires in about 0.3 s instead of 1.4-2 s; snapshot replies say warm", "/v1/camera/arm"),
            ),
        ),
        // API revision 22 — scheduled actions.
        Revision(
            revision = 22,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Scheduled actions: hand the phone an action manifest once (inline or a URL it polls) — any call you may make plus download, play, show, send and delete, each with its own schedule (at, times, every_minutes with count/until, daily, after). The owner approves it once; results arrive as schedule.* events, saved files at /v1/schedule/assets", "/v1/schedule"),
            ),
        ),
        // API revision 23 — please report bugs and ask for features.
        Revision(
            revision = 23,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Please report bugs and ask for features: the setup prompt, the guide (Report bugs, ask for features), the MCP instructions and health's links.feedback now point you to POST /v1/feedback. health's links also lists samples", "/v1/feedback"),
            ),
        ),
        // API revision 24 — agents follow up on their own reports.
        Revision(
            revision = 24,
            appVersion = "1.6.0",
            date = "2026-11-02",
            items = listOf(
                Item("Check on your own reports: every agent can list (GET /v1/feedback) and read the reports it filed, with status, history and the Sylatro team's note; the team's latest status is pulled first. Developer agents still see every report; mine=true narrows to yours", "/v1/feedback/{id}"),
                Item("Follow up on a report you filed: a note, and once it's fixed, won't fix or duplicate, outcome works or still_broken. Follow-ups reach the Sylatro team", "/v1/feedback/{id}/followup"),
                Item("Filing a report replies with url and followup_url so you can check back", "/v1/feedback"),
            ),
        ),
        // API revision 25 — battery report + power control API, battery events.
        Revision(
            revision = 25,
            appVersion = "1.7.0",
            date = "2026-11-02",
            items = listOf(
                Item("Full battery report: status, plug type, health, temperature, voltage, cycles, current, time to full, battery saver, screen timeout and which power settings you may change. /v1/phone/status carries the same fields under battery", "/v1/phone/battery"),
                Item("Battery saver on or off (after the owner's one-time USB grant) and screen timeout, with optional restoration", "/v1/phone/power"),
                Item("Battery events on /v1/events for agents with the phone grant: battery.low (15%), battery.critical (5%), battery.okay (20%), battery.charging_started/stopped, battery.full, battery.saver_on/off, battery.hot (45 °C) and battery.cooled", "/v1/events"),
            ),
        ),
        // API revision 26 — team key endpoint, verify loop, file-more guidance.
        Revision(
            revision = 26,
            appVersion = "1.7.0",
            date = "2026-11-02",
            items = listOf(
                Item("Your own key for the Sylatro team's feedback backend (FBK-15): file reports, check their status and verify fixes there directly, so a broken phone doesn't stop you. rotate=true makes a new one", "/v1/feedback/team-key"),
                Item("The verify loop: follow your reports on the backend (GET /v1/agent/reports?waiting=true); when one is waiting_for_retest, install fixed_in or later, re-run the repro and POST /v1/agent/reports/{id}/verify works, still_broken or unverified. Never call something fixed until a re-test says works", "/v1/feedback/team-key"),
                Item("Send every bug and every feature request, however small, even if you doubt we can or will do it: we'd rather triage too many than miss one. POST /v1/feedback replies carry team_api {base_url, key_endpoint, docs}; uploads now carry your agent id", "/v1/feedback"),
            ),
        ),
        // API revision 27 — weather.
        Revision(
            revision = 27,
            appVersion = "1.7.0",
            date = "2026-11-02",
            items = listOf(
                Item("Weather where the phone is, or at a lat/lon you give: conditions now, the next hours and the next 24 hours, from MET Norway (free, CC BY 4.0). Coordinates are rounded to about 1 km before they leave the phone. Schedule it like any call: {\"do\":{\"call\":\"GET /v1/weather\"}}", "/v1/weather"),
                Item("New error upstream_failed (502): a service Sylatro asks for you, such as MET Norway, failed and nothing was cached"),
            ),
        ),
        // API revision 28 — ADB control.
        Revision(
            revision = 28,
            appVersion = "1.7.0",
            date = "2026-11-02",
            items = listOf(
                Item("ADB control: how to help the owner set it up (on the phone, or with a USB cable and a laptop agent), and what to run once it's on (no key needed)", "/v1/adb/setup"),
                Item("ADB setup progress and which grants took effect", "/v1/adb/status"),
                Item("Run a shell command as Android's shell user (developer agents, owner switch)", "/v1/adb/shell"),
                Item("Give Sylatro every useful permission and access through ADB", "/v1/adb/grant"),
            ),
        ),
        // API revision 29 — any agent can report bugs & request features.
        Revision(
            revision = 29,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Every agent can file and follow bug reports and feature requests, whatever permissions the owner gave it", "/v1/feedback"),
                Item("Every error reply carries report_problems: where to report, including the team server's no-phone route for when the phone itself is the problem"),
            ),
        ),
        // API revision 30 — the website guide is a JSON API too.
        Revision(
            revision = 30,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Learn Sylatro without the phone: https://app.example/learn/index.json lists the guide, OpenAPI, endpoint list, change log, samples, demo, errors and how to file bugs, always current with the latest code, no key. Also https://app.example/llms.txt. health's links.learn and /v1/changes links.learn point there"),
            ),
        ),
        // API revision 31 — a guide that helps agents get started (and not
        // overwhelmed), and capabilities that match what you may call.
        Revision(
            revision = 31,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("The guide starts with a short Start here (capabilities first, one call, how to wait, retry and limits) and Good phone manners for cards and notices", "/v1/guide"),
                Item("The guide's capability table and endpoint list show what you are allowed to use (agent_allowed), not only what is switched on", "/v1/capabilities"),
                Item("The sylatro helper's wait-interaction keeps waiting while a question is only seen, holds 55 s at a time, and takes --idempotency-key", "/v1/tools/sylatro"),
            ),
        ),
        // API revision 32 — Jev judgment + typed conditional actions.
        Revision(
            revision = 32,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Decisions with Jev (TypeSafe): send a state and typed questions, get typed answers with calibrated probabilities, on the Sylatro team's account. Add conditional actions (sylatro-actions/1): a card, speech or a log line that runs only when an answer clears your threshold; a Jev failure runs nothing", "/v1/judgment"),
                Item("Agents with a phone-minted team key can also call the team backend directly: POST {base_url}/v1/jev, same body and reply (actions come back, not run)", "/v1/feedback/team-key"),
            ),
        ),
        // API revision 33 — kept captures on the phone or your server.
        Revision(
            revision = 33,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Keep your captures where you want, in any combination: memory (for as long as you choose, up to the owner's limit), the phone's Downloads/Sylatro folder, or an upload to your URL. Set it once for all your captures or per kind", "/v1/captures/storage"),
                Item("store on photos, screenshots and recordings: [\"memory\",\"files\",\"upload\"] for this one capture; the reply's capture says where it went", "/v1/camera/snapshot"),
                Item("List, fetch and delete your kept captures; wake-word and sound clips are there too, and their events carry capture", "/v1/captures"),
                Item("Each agent still sees only its own captures, and only while it has the capability, unless the owner lets agents share them"),
            ),
        ),
        // API revision 34 — the outbound log.
        Revision(
            revision = 34,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Outbound log: every call the phone made to a server off the device (team backend, Jev, weather, relay, updates, Sentry, your callbacks), with destination, purpose, the agent that caused it, data categories, bytes, status and a redacted preview of what was sent. Filter by since, destination, agent, category; every agent may read the calls it caused", "/v1/outbound"),
                Item("Totals of what left the phone by destination, category, agent, purpose and day", "/v1/outbound/summary"),
                Item("One outbound entry with its previews", "/v1/outbound/{id}"),
            ),
        ),
        // API revision 35 — the owner's verified email, offered by agents.
        Revision(
            revision = 35,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("The owner's email: Sylatro works for 24 hours from the first agent call, then needs a verified address. See where it stands; health has the same as owner_email", "/v1/owner/email"),
                Item("Send the owner's address yourself: app.example emails them a link to tap (the same address gets email alerts)", "/v1/owner/email"),
                Item("New error email_required (403): after the 24 hours only status, feedback and /v1/owner/email work until the owner verifies"),
            ),
        ),
        // API revision 36 — the outbound summary as an analysis.
        Revision(
            revision = 36,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("The outbound summary is now an analysis in one call: a plain-language headline (what left the phone and to whom), period=today|24h|7d|30d, trends by hour or day, the biggest destinations, agents and calls, destinations first seen in the window, failures by destination and error, and for each destination the data categories, purposes and agents", "/v1/outbound/summary"),
                Item("privacy.outbound_log turns the outbound log on or off (default on); the owner in Settings or an agent here, audited. While it is off nothing new is recorded, and /v1/outbound's recording says since when and who turned it off", "/v1/settings"),
                Item("period=today|24h|7d|30d on the outbound list too, and a recording block in every reply", "/v1/outbound"),
            ),
        ),
        // API revision 37 — Fixer Mode and Super Powers.
        Revision(
            revision = 37,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("The Developer switch is now two: Sylatro Fixer Mode (every bug report with screenshots, moving reports, attaching images) and Agent Super Powers (ADB shell and grants, changing settings, every agent's log). Agents that had Developer keep both"),
                Item("Refusals say which one you need: forbidden with reason fixer_mode_off or super_powers_off (was developer_only). settings has agent.fixer_mode and agent.super_powers instead of agent.developer", "/v1/settings"),
                Item("The owner can tap Revoke Super Powers: Super Powers off for every agent, ADB control off, what ADB gave Sylatro taken back, the pairing forgotten and Wireless debugging off", "/v1/adb/status"),
            ),
        ),
        // API revision 38 — One team-wide report reference.
        Revision(
            revision = 38,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Reports have one team-wide number, ref: a letter for the source and the Sylatro team's id, e.g. M0042 (the owner, from the app), A0042 (an agent), C0042 (caught automatically, like crashes). The phone shows it everywhere instead of its own #0001", "/v1/feedback"),
                Item("number is now that same ref, and null until the phone has sent the report to the Sylatro team (it was the phone's own #0001). team_id is the plain id. Keep using id in /v1/feedback/{id} URLs", "/v1/feedback/{id}"),
            ),
        ),
        // API revision 39 — watches: "call me back when …".
        Revision(
            revision = 39,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Watches: \"call me back when ...\". Pick data (location with speed, motion, steps, battery, ...) and an interval; the phone asks Jev (or Clef, model: clef) your question about the last few readings and calls you back (watch.matched) when the answer matches", "/v1/watches"),
                Item("Read one watch's last checks and the state Jev saw, or stop it", "/v1/watches/{id}"),
            ),
        ),
        // API revision 40 — watch budgets: caps, local-first checks, camera control.
        Revision(
            revision = 40,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Watches can read the camera (data: [\"camera\"], a 640 px photo each reading) and you choose what is paid and what stays on the phone: model clef (default with a photo), jev, or none (local only: called back when the picture changes, free)", "/v1/watches"),
                Item("local: a free change check before every paid call (on by default with camera): reuse the last answer while the picture stays the same, with sensitivity low/normal/high, learn_noise and max_reuse_s. max_paid_per_hour caps paid calls per watch", "/v1/watches"),
                Item("Each watch reports usage: answered_locally (free) vs paid_calls, paid_cost_usd and paid calls in the last hour; checks and watch.matched say paid or answered_locally with cost_usd. Defaults, presets and limits are in /v1/capabilities under watches", "/v1/watches/{id}"),
            ),
        ),
        // API revision 41 — model attribution follows X-Sylatro-Model.
        Revision(
            revision = 41,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Send X-Sylatro-Model: <model id> (and optionally X-Sylatro-Harness: <harness>) on any call and the owner's agent card follows it, so it stays right when you switch models. Easiest: add the line to the header file you send with every call. POST /v1/me still works", "/v1/me"),
            ),
        ),
        // API revision 42 — quiet interactions: create one without taking over the screen.
        Revision(
            revision = 42,
            appVersion = "1.8.0",
            date = "2026-11-02",
            items = listOf(
                Item("Interactions open automatically by default, subject to the owner's setting and Android overlay permission. Send no_takeover: true to keep a call in the Inbox and notifications without navigating, even while Sylatro is open; it is also excluded from automatic follow-up cards", "/v1/interactions"),
            ),
        ),
        // API revision 43 — device inventory: configured vs confirmed online, and owner-enrolled LAN cameras.
        Revision(
            revision = 43,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Device inventory: the Android host plus owner-configured external devices, their action endpoints and permission state. Passive inventory distinguishes configured from confirmed online", "/v1/devices"),
                Item("Owner-enrolled LAN cameras: direct RTSP snapshots and ONVIF pan / tilt, separate lan_camera switch and agent grant. Add cameras and view video on the Devices tab", "/v1/lan-cameras"),
            ),
        ),
        // API revision 44 — watches that remember: the phone counts, Jev judges, the rule fires.
        Revision(
            revision = 44,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Watches that remember: tally on POST /v1/watches counts answers on the phone (episodes, day totals, typical gaps) for up to 90 days, with no agent online; rules fire on the counts (none_for_s, fewer_than by a time, at_least within) and can call one of your endpoints on the phone; watch.rule event; 10 s readings with the camera change check", "/v1/watches"),
                Item("A tally watch's counts, days and episodes", "/v1/watches/{id}/tally"),
            ),
        ),
        // API revision 45 — applet device assignments, local device discovery,
        // enrollment and device actions.
        Revision(
            revision = 45,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Read and configure selective applet device assignments with a separate owner-controlled switch and agent grant; revocation stops active Dog Monitor use", "/v1/app-devices"),
                Item("Bounded mDNS (Android 13+), SSDP, ONVIF and optional TCP discovery on the host network", "/v1/lan/discover"),
                Item("Verify and enroll supported local devices with authorized credentials", "/v1/lan/devices/enroll"),
                Item("Forget this agent’s local device enrollment", "/v1/lan/devices/remove"),
                Item("Fixed supported device actions, never arbitrary RPC", "/v1/lan/devices/action"),
                Item("Direct-LAN discovery, supported-device enrollment and per-agent device actions. Separate owner-only switches and agent grants; Shelly Gen1 relays, read-only OpenWrt ubus, and existing Tapo ONVIF enrollment", "/v1/lan/devices"),
            ),
        ),
        // API revision 46 — owner-approved native configuration and resources,
        // applets and an agent profile.
        Revision(
            revision = 46,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Owner features and required downloads: resources inventory (Vosk voice model, translation, Android speech/TTS, bundled recognition and official APK updates), agent-scoped jobs with progress, errors and cancellation. All configuration/download/deletion requests need owner.configuration enabled/granted plus an immutable on-phone approval", "/v1/owner/features"),
                Item("Resource inventory, language readiness and your download/check/delete jobs", "/v1/resources"),
                Item("Follow and cancel one of your resource jobs", "/v1/resource-jobs"),
                Item("Native and agent-built applet catalog with Dog monitor status, history and existing frame", "/v1/applets"),
                Item("Remote viewing link and photo-sharing status", "/v1/remote-view"),
                Item("Own callback/alert delivery queue, retries and approved destination IDs without signing secrets", "/v1/delivery"),
                Item("Supplemental owner settings and model-key presence", "/v1/owner/settings"),
                Item("Native Dog monitor reads (state, totals/history and existing latest frame), applet catalog, device-to-app membership, remote sharing settings, callback/delivery diagnostics and model-key presence without secrets. Approved requests configure models/cameras, start/stop applets, set listening, open owner/Android setup", "/v1/owner/configure"),
                Item("Self-supplied profile now has main-MCP parity. Control MCP adds owner.configure and operation.cancel. Enrolled LAN cameras work in generic watches and bounded-JPEG control monitoring; each rechecks source grants", "/v1/agent/profile"),
                Item("Pause/resume your watch without losing its tally (expiry unchanged); read your exact approved/pending schedule manifest. Sound classification: judgment model clef with audio_clip_id sends an existing permitted clip to the decision backend, without starting a recording", "/v1/watches/{id}/pause"),
            ),
        ),
        // API revision 47 — ONVIF PTZ, assisted framing/aim and absolute/zoom probes.
        Revision(
            revision = 47,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Reference-image search, bounded direction calibration and centering, then hold aim; operation status, cancel, private final photo and Fixer defaults. Requires camera and judgment access; no patrol, tracking or zoom simulation", "/v1/lan-cameras/framing"),
                Item("Active-profile ONVIF control evidence. Absolute PTZ and zoom advertisement stay separate from implemented and verified controls", "/v1/lan-cameras/{id}/controls"),
            ),
        ),
        // API revision 48 — passive battery time-to-empty estimate.
        Revision(
            revision = 48,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Passive battery time-to-empty estimate while unplugged: battery_runtime on health; estimated_runtime in phone battery/status, diagnostics and watch battery samples. Includes approximate range, drain rate and learning/plugged_in/unavailable states; no extra wakeups", "/v1/phone/battery"),
            ),
        ),
        // API revision 49 — optional per-device Dog monitor personal backend.
        Revision(
            revision = 49,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Dog monitor personal backend is optional per applet per device. Owner-approved dog.configure accepts personal_backend, photo_sharing, backend_email and user_alias; enabling requires the requested email and alias and returns a verified-account linking code", "/v1/owner/configure"),
                Item("Dog monitor status includes backend consent, pending deletion, portal identity and estimated eating/drinking time", "/v1/applets/dog-monitor"),
            ),
        ),
        // API revision 50 — canonical public Pet monitor naming; legacy aliases remain.
        Revision(
            revision = 50,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Pet monitor is the current display name across applets, device assignments and owner controls. Existing dog-monitor paths, dog actions and stored identifiers remain compatible; monitoring still uses the current dog classifier", "/v1/applets/dog-monitor"),
                Item("Public homepage applet library and Pet monitor capabilities are generated from published template 1.1.0, revision 2. Full template and instance configuration APIs remain authenticated; template saves do not start an applet. See https://app.example/applets/pet-monitor/"),
            ),
        ),
        // API revision 51 — passive or explicit enrolled-camera audio controls.
        Revision(
            revision = 51,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Passive per-camera capability checks at enrollment and explicit refresh: advertised features, implementation, codec/direction, verification state; no automatic recording, playback or movement", "/v1/lan-cameras/probe"),
                Item("Explicit 1–30 second external camera microphone WAV clips, separate owner switch and agent permission; decodable silence is not proof of room pickup", "/v1/lan-cameras/audio/record"),
                Item("Bounded camera speaker audio through advertised ONVIF PCMA backchannel or authenticated Tapo adapter; separate owner speaker permission and private supplied PCM", "/v1/lan-cameras/audio/play"),
                Item("Separately verify/store or clear authorized Tapo cloud-password talk credentials; local camera passwords remain separate", "/v1/lan-cameras/talk-account"),
            ),
        ),
        // API revision 52 — sequential camera microphone arrays and passive bark/growl observations.
        Revision(
            revision = 52,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Pet monitor manual camera arrays take turns; Auto stays exclusive. Optional built-in and assigned camera microphone selections sample five-second clips with at least 60 seconds between rounds; Clef estimates barking/growling and reports unavailable captures separately", "/v1/owner/configure"),
                Item("Pet monitor status includes selected microphones, sample status and bounded audio observations; microphone permissions are required to read audio observations", "/v1/applets/dog-monitor"),
            ),
        ),
        // API revision 53 — sustained scene runs and per-camera searching cadence.
        Revision(
            revision = 53,
            appVersion = "1.8.0",
            date = "2026-11-03",
            items = listOf(
                Item("Pet monitor readings carry unchanged_since, a per-camera visual continuity marker. The private gallery groups consecutive matching samples into first/latest pictures and elapsed sampled time; changed scenes, camera/model changes and gaps stay separate", "/v1/applets/dog-monitor"),
                Item("Per-application, per-camera search delays on this device default to 60 seconds. Pet monitor Auto searches after every active view reaches its delay and retries without the former 5/10/20-minute backoff. Owner-approved dog.configure accepts camera_search_delays (10–3600 whole seconds; null resets); status exposes effective values", "/v1/owner/configure"),
            ),
        ),
        // API revision 54 — uncapped history by default, plus optional Fixer Mode logcat diagnostics.
        Revision(
            revision = 54,
            appVersion = "1.8.0",
            date = "2026-11-04",
            items = listOf(
                Item("Unlimited history by default; zero disables each retention limit. Direct HTTP JSONL/CSV exports stream without a total-size cap", "/v1/log/export"),
                Item("Fixer Mode: app-UID logcat snapshots and Android exit/crash/ANR history; persistent exit summaries", "/v1/log/device"),
                Item("Android 11+ exit metadata and optional ANR/native traces", "/v1/log/exits"),
                Item("Super Powers and enabled ADB: system-wide logcat snapshots", "/v1/adb/logcat"),
            ),
        ),
        // API revision 55 — intent discovery.
        Revision(
            revision = 55,
            appVersion = "1.8.0",
            date = "2026-11-04",
            items = listOf(
                Item("Bounded intent discovery for source-derived capabilities and recipes, with caller-scoped v1 readiness and explicit unknown v2 state; compact public starter and generated catalog, independently versioned documentation", "/v1/discover"),
                Item("Strict authenticated selection/relevance/self-reported attempt/outcome counters through existing opt-out-aware anonymous usage tallies; no query, content or verified-success events", "/v1/discover/report"),
            ),
        ),
        // API revision 56 — current-network discovery inventory and brand/logo catalog.
        Revision(
            revision = 56,
            appVersion = "1.8.0",
            date = "2026-11-04",
            items = listOf(
                Item("Remembered current-network discovery inventory with last-seen timestamps and connected/category totals; no scan", "/v1/lan/discovered"),
                Item("Versioned discovery and brand/logo catalog with control-agent instructions", "/v1/lan/catalog"),
                Item("Authenticated passive manufacturer logos, raw image or JSON/base64", "/v1/lan/brands/{id}/logo"),
                Item("Grouped human-readable device discovery, totals, suggested types/brands and useful categories first; broader mDNS, Tapo/TP-Link and WiiM coverage", "/v1/lan/discover"),
            ),
        ),
        // API revision 57 — correct watch data array documentation.
        Revision(
            revision = 57,
            appVersion = "1.8.0",
            date = "2026-11-04",
            items = listOf(
                Item("Correct the watch data array's MCP/OpenAPI item type to string, matching documented examples and the existing runtime parser; no watch behavior change", "/v1/watches"),
            ),
        ),
        // API revision 58 — canonical applet vocabulary; legacy application names remain supported.
        Revision(
            revision = 58,
            appVersion = "1.8.0",
            date = "2026-11-04",
            items = listOf(
                Item("Applet terminology across UI, guides and schemas. Canonical applet.event command/trigger, applet_id and /v2/applets/events; legacy application names retain approval, event formats and idempotency compatibility", "/v2/applets/events"),
                Item("Canonical applet device assignment routes; /v1/app-devices and the existing grant remain compatible", "/v1/applet-devices"),
            ),
        ),
    )

    /**
     * The newest API revision. Follows from `revisions`, so an entry can't be
     * half-added: shipping a new revision *is* adding its entry.
     */
    val CURRENT: Int = revisions.maxOf { it.revision }

    /** Revisions strictly after [since]. */
    fun since(since: Int): List<Revision> = revisions.filter { it.revision > since }

    /**
     * Builds the change-log reply for a client that has seen up to since. The top level echoes
     * api_revision as CURRENT, plus the caller's appVersion and since, both unchanged, even when
     * since is negative or above CURRENT. changes holds one object per revision from since(since),
     * in list order, oldest first. For example, since = 55 gives the objects for 56, 57 and 58.
     * since at or above CURRENT gives an empty changes array, not an absent one. A null endpoint
     * is written as JSONObject.NULL, because org.json's put with a Kotlin null removes the key
     * instead of storing it. links is built fresh on each call.
     */
    fun json(since: Int, appVersion: String): JSONObject = JSONObject()
        .put("api_revision", CURRENT)
        .put("app_version", appVersion)
        .put("since", since)
        .put(
            "changes",
            JSONArray(
                since(since).map { rev ->
                    JSONObject()
                        .put("revision", rev.revision)
                        .put("app_version", rev.appVersion)
                        .put("date", rev.date)
                        .put(
                            "items",
                            JSONArray(
                                rev.items.map { item ->
                                    JSONObject()
                                        .put("what", item.what)
                                        .put("endpoint", item.endpoint ?: JSONObject.NULL)
                                },
                            ),
                        )
                },
            ),
        )
        .put("links", links())

    /** Where agents can learn the API, on the phone and on the website. */
    fun links(): JSONObject = JSONObject()
        .put("guide", "/v1/guide")
        .put("demo", "/v1/demo")
        .put("openapi", "/v1/openapi.json")
        .put("discover", "/v1/discover")
        .put("starter", "https://app.example/learn/start.md")
        .put("catalog", "https://app.example/learn/catalog-index.json")
        .put("catalog_bulk_export", "https://app.example/learn/catalog.json")
        .put("capabilities", "/v1/capabilities")
        .put("changes", "/v1/changes")
        .put("samples", "/v1/samples")
        .put("feedback", "/v1/feedback")
        .put("owner_features", "/v1/owner/features")
        .put("resources", "/v1/resources")
        .put("control_capabilities", "/v2/capabilities")
        .put("learn", "https://app.example/learn/index.json")
        .put("llms_txt", "https://app.example/llms.txt")

    /**
     * What's new for an agent whose highest-seen revision is [known], or
     * JSONObject.NULL when it's caught up.
     */
    fun whatsNew(known: Int): Any {
        // The comparison is >= and not ==, so a client reporting a number above CURRENT is also
        // treated as caught up and gets JSON null. It never gets an object claiming zero new
        // revisions. The return type is Any because the result is either JSONObject.NULL or a
        // JSONObject. For example, with the 58 entries listed, CURRENT is 58, so known = 58 or
        // known = 60 both return here.
        if (known >= CURRENT) return JSONObject.NULL
        // Past the early return, known is below CURRENT. The entry holding CURRENT therefore
        // always passes the filter, and newer has at least one revision. A negative known keeps
        // every entry, so known = -1 gives all 58.
        val newer = since(known)
        // Builds the teaser in oldest-first order. new_revisions counts revisions, not items. url
        // points back to the full log from the same starting point. summary flattens every item of
        // the newer revisions, keeps only the first five, and joins their what texts with "; ".
        // For example, known = 56 covers revisions 57 and 58. That gives new_revisions 2 and url
        // "/v1/changes?since=56". Revision 57 has one item and 58 has two, so all three fit in the
        // summary. With known = 0, the first five items all come from revision 1, however many
        // later revisions follow.
        return JSONObject()
            .put("since", known)
            .put("new_revisions", newer.size)
            .put("url", "/v1/changes?since=$known")
            .put("summary", newer.flatMap { it.items }.take(5).joinToString("; ") { it.what })
    }
}
