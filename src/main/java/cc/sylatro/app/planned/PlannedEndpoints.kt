/*
 * Builds a fixed catalogue of bridge endpoint descriptions as EndpointSpec values. The groups are
 * phone awareness, controls, flashlight, ringing, sensors, local data, video, OCR, screen sharing
 * and transfer inboxes. Three private builders, get, post and delete, fill in the HTTP method, the
 * "/v1"-prefixed example and per-method settings, so each entry states only its path, capability,
 * summary and parameters. The transfer entries are generated by looping over three inbox names.
 * Object properties initialize in declaration order, so all must come after every entry it lists
 * or it would collect nulls.
 */
package cc.sylatro.app.planned

import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Param

/** The wider bridge endpoints. */
object PlannedEndpoints {

    // Shared by the timed controls; declared first so it is set before they are built.
    private val duration = Param(
        "duration_minutes", "integer",
        "Optional timed restoration, 1–1440 minutes; null leaves the change in place",
    )

    // --- Awareness (read-only) ---
    val STATUS = get(
        "/phone/status", "phone",
        "Battery, network, screen and sound status, with as_of",
    )
    /**
     * Passes no query list, so the builder's empty default applies; the long summary is joined
     * from string literals with + when the object initializes.
     */
    val BATTERY = get(
        "/phone/battery", "phone",
        "Full battery report: percent, status, plug type, health, temperature, " +
            "voltage, cycles, current, time to full, estimated_runtime (time to " +
            "empty at recent usage while unplugged; status, remaining/lower/upper " +
            "seconds, observation window and drain rate; learning until 10 minutes " +
            "and 2% drain), battery saver, which power settings agents may change, " +
            "and the battery.* events",
    )
    /**
     * The example becomes "GET /v1/phone/context", formed by prefixing the path with "GET /v1".
     */
    val CONTEXT = get(
        "/phone/context", "phone",
        "Screen and lock context; likely=in_use or unknown, with the rule",
    )

    // --- Controls ---
    val DND = post(
        "/phone/dnd", "controls",
        "Set Do Not Disturb, with optional restoration",
        listOf(
            Param("mode", "string", "off, priority, alarms or none (none mutes alarms)", true),
            duration,
        ),
    )
    /**
     * Unlike DND's mode, none of these Params passes the trailing true flag, so the spec does not
     * mark ringer_mode, volume or duration as needed.
     */
    val SOUND = post(
        "/phone/sound", "controls",
        "Change ringer or volume",
        listOf(
            Param("ringer_mode", "string", "normal, vibrate or silent"),
            Param("volume", "object", "media/ring/alarm percentages, 0–100"),
            duration,
        ),
    )
    /**
     * level is typed number rather than integer because its range is the fraction 0–1; duration is
     * the same shared Param object used by DND, SOUND and POWER.
     */
    val BRIGHTNESS = post(
        "/phone/brightness", "controls",
        "Set brightness or automatic brightness",
        listOf(
            Param("level", "number", "0–1"),
            Param("auto", "boolean", "true enables automatic brightness"),
            duration,
        ),
    )
    /**
     * Like every post-built entry, this is marked idempotent and lists text and data_base64 as
     * private fields, though it takes neither.
     */
    val POWER = post(
        "/phone/power", "controls",
        "Turn battery saver on or off (needs a one-time USB grant, see " +
            "/phone/battery controls) or set the screen timeout, with optional " +
            "restoration",
        listOf(
            Param(
                "battery_saver", "boolean",
                "true turns battery saver on; Android keeps it off while charging",
            ),
            Param("screen_timeout_seconds", "integer", "15–1800"),
            duration,
        ),
    )
    /**
     * Built with no body, so body stays an empty list, but it still gets idempotent = true from
     * post.
     */
    val UNDO = post(
        "/phone/undo", "controls",
        "Restore pending timed phone changes, preserving subsequent manual changes",
    )

    // --- Flashlight ---
    val TORCH_GET = get("/flashlight", "flashlight", "Whether the torch is on")
    /**
     * Shares the /flashlight path with TORCH_GET, told apart only by method; capture = true is set
     * here and on just three other entries: RING, VIDEO and SHARE_CAPTURE.
     */
    val TORCH = post(
        "/flashlight", "flashlight",
        "Set torch with mandatory auto-off",
        listOf(
            Param("on", "boolean", "true or false", true),
            Param("auto_off_seconds", "integer", "1–600, default 60"),
        ),
        capture = true,
    )

    // --- Find my phone ---
    val RING = post(
        "/phone/ring", "ring",
        "Ring and vibrate within Android sound restrictions",
        listOf(Param("duration_seconds", "integer", "1–60, default 15")),
        capture = true,
    )
    /**
     * Pairs with RING on the same /phone/ring path; delete sets no query, body or media, so those
     * come from EndpointSpec's defaults.
     */
    val RING_STOP = delete(
        "/phone/ring", "ring",
        "Stop ringing and vibration",
    )

    // --- Live sensors ---
    val SENSORS = get(
        "/sensors", "sensors",
        "Supported fresh sensor values or explicit unavailable status",
        listOf(Param("which", "string", "Comma separated: light,pressure,proximity,steps,orientation,motion")),
    )

    // --- Local data APIs ---
    val NOTIFICATIONS = get(
        "/notifications", "notifications",
        "Up to 100 active notification texts since service connected; RAM only",
    )
    /**
     * since and until become query parameters because get's fourth argument is query; neither
     * carries the trailing true flag.
     */
    val USAGE = get(
        "/usage", "usage",
        "App foreground time from Android usage buckets (maximum seven days)",
        listOf(
            Param("since", "string", "ISO-8601 UTC"),
            Param("until", "string", "ISO-8601 UTC"),
        ),
    )
    /**
     * The capability "health_connect" differs from the path segment "health", since capabilities
     * are given separately from paths in every builder call.
     */
    val HEALTH_DATA = get(
        "/health/records", "health_connect",
        "Read-only steps, sleep or heart-rate source records (maximum 100)",
        listOf(
            Param("type", "string", "steps, sleep, heart_rate"),
            Param("since", "string", "ISO-8601 UTC"),
            Param("until", "string", "ISO-8601 UTC"),
        ),
    )
    /**
     * text is both a flagged body field here and one of the private fields post sets on every
     * POST, so here that setting names a real field.
     */
    val CLIPBOARD = post(
        "/clipboard", "clipboard",
        "Queue a five-minute owner approval; never copies until owner taps Copy",
        listOf(Param("text", "string", "1–10000 characters", true)),
    )
    /**
     * {id} stays literal in both path and example, giving "GET /v1/clipboard/{id}"; no builder
     * substitutes it.
     */
    val CLIPBOARD_GET = get(
        "/clipboard/{id}", "clipboard",
        "Your clipboard request: pending, copied, denied or expired",
    )

    // --- Video + OCR ---
    val VIDEO = post(
        "/camera/video", "video",
        "Record an MP4, returned raw (HTTP: 40 MB maximum; MCP: 6 MB, may stop early)",
        listOf(
            Param("camera", "string", "rear or front"),
            Param("duration_seconds", "integer", "1–30, default 10"),
            Param(
                "audio", "boolean",
                "false by default; true also requires microphone grant",
            ),
            Param("resolution", "string", "720p or 1080p"),
        ),
        media = true,
        capture = true,
    )
    /**
     * Uses capability gallery_video, shared with GALLERY_VIDEO but distinct from VIDEO's "video".
     */
    val VIDEOS = get(
        "/gallery/videos/recent", "gallery_video",
        "Accessible videos and metadata",
        listOf(Param("limit", "integer", "1–100, default 20")),
    )
    /**
     * media = true here while VIDEOS leaves the default false; frame_at_s is the only query
     * parameter.
     */
    val GALLERY_VIDEO = get(
        "/gallery/video/{id}", "gallery_video",
        "Accessible video raw, or a JPEG frame",
        listOf(Param("frame_at_s", "number", "Optional frame position in seconds")),
        media = true,
    )
    /**
     * Neither source parameter is flagged, so the spec itself does not express that one of
     * gallery_id or data_base64 is to be sent; data_base64 falls under post's private fields.
     */
    val OCR = post(
        "/ocr", "ocr",
        "Recognize Latin-script text locally; no image upload",
        listOf(
            Param("gallery_id", "integer", "Accessible gallery image (also requires gallery grant)"),
            Param("data_base64", "string", "Image bytes instead of gallery_id"),
        ),
    )

    // --- Screen share ---
    val SCREEN_GRANT = post(
        "/screen/grant", "screen_share",
        "Request owner-approved MediaProjection screen access",
        listOf(Param("duration_seconds", "integer", "0=once, 3600=one hour, 57600=sixteen hours")),
    )
    /**
     * Read-only, so it has no params and is not marked idempotent.
     */
    val SCREEN_GRANTS = get(
        "/screen/grants", "screen_share",
        "Your screen requests and active grant",
    )
    /**
     * Passes media and capture by name and gives no body, so body stays the empty default.
     */
    val SHARE_CAPTURE = post(
        "/screen/share/capture", "screen_share",
        "Capture a JPEG using your active owner-approved grant",
        media = true,
        capture = true,
    )
    /**
     * Uses /screen/grant, the same path as SCREEN_GRANT's POST, so the grant is requested and
     * ended on one path under different methods.
     */
    val SHARE_STOP = delete(
        "/screen/grant", "screen_share",
        "End your screen-sharing grant",
    )

    // --- Transfer inbox (files, shares, downloads) ---
    val transfers = listOf("files", "shares", "downloads").flatMap { inbox ->
        listOf(
            get(
                "/$inbox", inbox,
                "Your $inbox transfers, retained 30 days on the phone",
            ),
            get(
                "/$inbox/{id}", inbox,
                "Read your selected transfer bytes",
                media = true,
            ),
            delete(
                "/$inbox/{id}", inbox,
                "Delete your transfer",
            ),
        ) + if (inbox == "files") listOf(
            // Accepts base64 in the body or raw bytes named by a query parameter; 25 MB cap.
            post(
                "/files", inbox,
                "Receive a file on the phone (25 MB maximum)",
                listOf(
                    Param("name", "string", "Filename, no path", true),
                    Param("mime", "string", "MIME type"),
                    Param("data_base64", "string", "File bytes; or send raw body with ?name=..."),
                ),
            ).copy(
                query = listOf(
                    Param(
                        "filename", "string",
                        "Filename for raw-body uploads (or name= for HTTP compatibility)",
                    ),
                ),
                maxBody = 26_214_400,
            ),
        ) else emptyList()
    }

    /**
     * Holds 36 specs: 26 named entries, with the screen-share ones first, then 10 transfers. Each
     * of the three inboxes adds three, and files adds the upload after its delete. The list is
     * built in this order, so SCREEN_GRANT precedes STATUS here although it is declared later.
     */
    val all: List<EndpointSpec> = listOf(
        SCREEN_GRANT, SCREEN_GRANTS, SHARE_CAPTURE, SHARE_STOP,
        STATUS, BATTERY, CONTEXT, DND, SOUND, BRIGHTNESS, POWER, UNDO, TORCH_GET,
        TORCH, RING, RING_STOP, SENSORS, NOTIFICATIONS, USAGE,
        HEALTH_DATA, CLIPBOARD, CLIPBOARD_GET, VIDEO, VIDEOS,
        GALLERY_VIDEO, OCR,
    ) + transfers

    // ---- Builders ----

    private fun get(
        path: String,
        cap: String,
        summary: String,
        query: List<Param> = emptyList(),
        media: Boolean = false,
    ) = EndpointSpec(
        method = "GET",
        path = path,
        capability = cap,
        summary = summary,
        media = media,
        query = query,
        example = "GET /v1$path",
    )

    /**
     * Every POST is marked idempotent and treats text and data_base64 as private body fields, even
     * where the endpoint takes neither. The /files upload then uses copy to replace query
     * and set maxBody to 26,214,400 (25 × 1024 × 1024).
     */
    private fun post(
        path: String,
        cap: String,
        summary: String,
        body: List<Param> = emptyList(),
        media: Boolean = false,
        capture: Boolean = false,
    ) = EndpointSpec(
        method = "POST",
        path = path,
        capability = cap,
        summary = summary,
        idempotent = true,
        capture = capture,
        media = media,
        body = body,
        example = "POST /v1$path",
        privateFields = setOf("text", "data_base64"),
    )

    /**
     * Sets only method, path, capability, summary and example, so every other EndpointSpec field
     * takes its declared default; unlike get and post it accepts neither query nor body
     * parameters.
     */
    private fun delete(
        path: String,
        cap: String,
        summary: String,
    ) = EndpointSpec(
        method = "DELETE",
        path = path,
        capability = cap,
        summary = summary,
        example = "DELETE /v1$path",
    )

}
