/*
 * Builds a JSON Schema object for each tool's input, keyed by tool name, using org.json. forTool
 * looks up a private Spec for the name and copies its property map. When the name is in
 * Commands.mutations, it adds an idempotency_key string, puts that key first in the required list,
 * and wraps everything with obj. The builders str, int, num, bool, list and obj each return a new
 * JSONObject and add optional keywords only when their arguments are non-null. Fragments such as
 * id, wait, sessionId, fence, expect and camera are built once, and the same instances are nested
 * into every schema that uses them, so returned schemas should not be mutated. Rules that depend
 * on another field's value appear only in description text, not in schema keywords.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.ownerapi.OwnerActions
import org.json.JSONArray
import org.json.JSONObject

/**
 * Input schemas for the tool definitions, built per tool name from these specs.
 * Mutating tools add the caller's idempotency_key as the first required field.
 */
object ToolSchemas {

    /**
     * Allowed values of device.action's type field. The spec uses this list directly as its enum,
     * so adding a name here makes the schema accept it. The matching per-type field rules live
     * only in the spec's description strings and have to be edited by hand to stay in step.
     */
    val DEVICE_ACTIONS: List<String> = listOf(
        "open_link", "open_app", "calendar_draft", "message_draft", "email_draft", "dial",
        "alarm", "timer", "contact_picker", "open_file", "clipboard", "speak",
        "camera.snapshot", "microphone.clip", "flashlight", "volume", "dnd", "brightness",
        "ring", "media", "battery_saver", "screen_timeout",
    )

    /**
     * Allowed values of peripheral.action's type field, used directly as that spec's enum. Which
     * of the address, UUID, data and device fields each value needs is stated only in
     * descriptions.
     */
    val PERIPHERAL_ACTIONS: List<String> = listOf(
        "ble.scan", "ble.read", "ble.write", "usb.transfer",
    )

    /**
     * Actions that target an element. ui.action accepts these plus back and home, while each
     * ui.sequence step accepts only these four.
     */
    private val elementActions: List<String> = listOf("tap", "long_press", "set_text", "scroll")

    /**
     * Returns the complete input schema for one tool name. An unknown name falls to the empty
     * Spec. That gives an object schema with no properties, which, because additionalProperties is
     * false, accepts only an empty object, or only an idempotency_key if the name counts as a
     * mutation.
     */
    fun forTool(name: String): JSONObject {
        val spec = spec(name)
        // spec.props is typed as a read-only Map, so it is copied into a mutable LinkedHashMap
        // before the key is added, and the Spec itself is left untouched.
        val props = LinkedHashMap(spec.props)
        var required = spec.required
        // Membership in Commands.mutations alone decides whether the key is added. Spec entries
        // must not define idempotency_key themselves, or the put would replace theirs and the name
        // would appear twice in required.
        if (name in Commands.mutations) {
            props["idempotency_key"] = str(
                desc = "Unique per logical request. Retries reuse the same key and exact input.",
            )
            // Prepending keeps the key first, e.g. a mutation whose spec requires [text] ends up
            // requiring [idempotency_key, text]; a spec with no required fields ends up with just
            // [idempotency_key].
            required = listOf("idempotency_key") + required
        }
        // spec.description becomes the top-level description. Specs without one produce a schema
        // with no description key.
        return obj(props, required, spec.description)
    }

    /**
     * Per-tool raw material: properties by name, the names that are always required, and an
     * optional top-level description. required defaults to empty, so a spec that gives only props,
     * as events, sensors.read and screen.observe do, makes every field optional.
     */
    private class Spec(
        val props: Map<String, JSONObject>,
        val required: List<String> = emptyList(),
        val description: String? = null,
    )

    /**
     * Shared fragments follow. Each is a single JSONObject created when ToolSchemas initializes
     * and embedded by reference wherever it is used; id backs the id field of many tools and also
     * workflow_id in the event specs.
     */
    private val id = str(desc = "The id returned when it was created")
    /**
     * Long-poll bound of 0 through 55 seconds, shared by events and interaction.get. Both leave it
     * optional.
     */
    private val wait = int("Seconds to wait for a change before replying", 0, 55)
    private val sessionId = str(desc = "A control session id from session.request, once the owner approved it")
    private val fence = str(desc = "The session's current fence, from session.list or screen.observe")
    /**
     * The schema requires neither package nor text, so an empty expect object still validates; the
     * need for at least one is stated only in the description. Used by ui.action, screen.wait and
     * every ui.sequence step.
     */
    private val expect = obj(
        mapOf(
            "package" to str(desc = "App that must be in front", max = 256),
            "text" to str(desc = "Text that must be visible", max = 512),
        ),
        desc = "Postcondition: give package, text or both",
    )
    /**
     * Used by device.action for camera.snapshot. stream.start defines its own camera string, which
     * also allows lan:<id> values and so has no enum.
     */
    private val camera = str(
        desc = "Which camera (default rear)", enum = listOf("rear", "front"),
    )

    /**
     * Maps a tool name to its Spec, building new maps and a new Spec on every call. Several names
     * can share one branch, such as feedback.create and note.create or the group of id-only tools.
     * Cross-field rules, like open_link needing url or images.ocr needing exactly one image
     * source, exist only as description text, because each Spec lists just the fields that are
     * always required.
     */
    private fun spec(name: String): Spec = when (name) {
        "device.action" -> Spec(
            linkedMapOf(
                "type" to str(enum = DEVICE_ACTIONS),
                "url" to str(desc = "Required for open_link: https, geo, tel or mailto", max = 2048),
                "package" to str(desc = "Required for open_app", max = 256),
                "text" to str(desc = "Required for speak, clipboard, message_draft and email_draft", max = 4096),
                "language" to str(desc = "BCP 47 tag for speak", max = 32),
                "recipient" to str(desc = "Required for message_draft and email_draft", max = 256),
                "subject" to str(desc = "For email_draft", max = 256),
                "number" to str(desc = "Required for dial", max = 64),
                "title" to str(desc = "Required for calendar_draft", max = 256),
                "begin_ms" to int("For calendar_draft"),
                "end_ms" to int("For calendar_draft"),
                "hour" to int("For alarm", 0, 23),
                "minute" to int("For alarm", 0, 59),
                "seconds" to int("For timer or screen_timeout", 1, null),
                "label" to str(desc = "For alarm and timer", max = 120),
                "file_id" to str(desc = "Required for open_file"),
                "on" to bool("For flashlight and battery_saver (default true)"),
                "percent" to int("For volume and brightness", 0, 100),
                "stream" to str(desc = "For volume (default media)", enum = listOf("media", "alarm")),
                "mode" to str(desc = "For dnd (default priority)", enum = listOf("priority", "all")),
                "command" to str(desc = "Required for media", enum = listOf("play_pause", "next", "previous")),
                "duration_seconds" to int("For microphone.clip (1-120), flashlight, dnd and ring", 1, 3600),
                "camera" to camera,
                "max_width_px" to int("For camera.snapshot", 256, 4096),
            ),
            listOf("type"),
            "Besides type: open_link needs url; open_app needs package; speak and clipboard need text; " +
                "message_draft and email_draft need recipient and text; dial needs number; " +
                "calendar_draft needs title; open_file needs file_id; media needs command",
        )

        "ui.action" -> Spec(
            linkedMapOf(
                "session_id" to sessionId,
                "fence" to fence,
                "observation_id" to str(desc = "From the latest screen.observe"),
                "type" to str(enum = elementActions + listOf("back", "home")),
                "ref" to str(desc = "Element ref from the observation. Required for tap, long_press, set_text and scroll", max = 64),
                "text" to str(desc = "Required for set_text", max = 4096),
                "direction" to str(desc = "For scroll (default forward)", enum = listOf("forward", "backward")),
                "expect" to expect,
            ),
            listOf("session_id", "fence", "observation_id", "type"),
            "ref is required for tap, long_press, set_text and scroll; text is required for set_text",
        )

        "translation.run" -> Spec(
            linkedMapOf(
                "source" to str(desc = "Language tag, e.g. en", max = 16),
                "target" to str(desc = "Language tag, e.g. de", max = 16),
                "text" to str(max = 10000),
            ),
            listOf("source", "target", "text"),
        )

        "interaction.create" -> Spec(
            linkedMapOf(
                "kind" to str(desc = "question waits for the owner's answer; notice just shows (default question)", enum = listOf("question", "notice")),
                "title" to str(max = 120),
                "text" to str(max = 4096),
                "choices" to list(str(max = 256), desc = "Answers the owner can tap", max = 6),
                "expires_seconds" to int(min = 30, max = 86400),
            ),
            listOf("title"),
        )

        "session.request" -> Spec(
            linkedMapOf(
                "apps" to list(str(desc = "Android package name", max = 256), desc = "Apps the session may use", min = 1, max = 10),
                "purpose" to str(desc = "Shown to the owner when they approve", max = 256),
                "duration_seconds" to int(min = 30, max = 1800),
            ),
            listOf("apps", "purpose"),
        )

        "events" -> Spec(
            linkedMapOf("after" to int("Return events after this sequence number", 0, null), "wait" to wait),
        )

        "alert.trigger" -> Spec(
            linkedMapOf(
                "destinations" to list(str(), desc = "1-3 owner-approved destination ids", min = 1, max = 3),
                "text" to str(max = 1024),
            ),
            listOf("destinations", "text"),
        )

        "interaction.get" -> Spec(linkedMapOf("id" to id, "wait" to wait), listOf("id"))
        "file.put" -> Spec(
            linkedMapOf(
                "name" to str(max = 120),
                "mime" to str(max = 120),
                "data_base64" to str(desc = "File bytes, base64, up to about 520 KB", max = 720000),
                "note" to str(max = 1024),
            ),
            listOf("name", "mime", "data_base64"),
        )
        "screen.wait" -> Spec(
            linkedMapOf(
                "session_id" to sessionId,
                "expect" to expect,
                "timeout_seconds" to int(min = 1, max = 30),
            ),
            listOf("session_id", "expect"),
        )
        "peripheral.action" -> Spec(
            linkedMapOf(
                "type" to str(enum = PERIPHERAL_ACTIONS),
                "seconds" to int("For ble.scan (default 5)", 1, 10),
                "address" to str(desc = "Required for ble.read and ble.write", max = 17),
                "service_uuid" to str(desc = "Required for ble.read and ble.write", max = 36),
                "characteristic_uuid" to str(desc = "Required for ble.read and ble.write", max = 36),
                "data_base64" to str(desc = "Required for ble.write and for usb.transfer to an output endpoint", max = 90000),
                "device_id" to str(desc = "Required for usb.transfer", max = 256),
                "interface" to int("For usb.transfer (default 0)", 0, null),
                "endpoint" to int("For usb.transfer (default 0)", 0, null),
                "max_bytes" to int("For usb.transfer from an input endpoint", 1, 65536),
            ),
            listOf("type"),
            "ble.read needs address, service_uuid and characteristic_uuid; ble.write also needs data_base64; usb.transfer needs device_id",
        )
        "sensors.read" -> Spec(
            linkedMapOf(
                "which" to list(
                    str(enum = listOf("light", "pressure", "motion", "proximity", "temperature")),
                    desc = "Default light, pressure and motion",
                    max = 5,
                ),
            ),
        )
        "speech.transcribe" -> Spec(
            linkedMapOf("language" to str(desc = "BCP 47 tag (default the phone's)", max = 32)),
        )
        "ui.sequence" -> Spec(
            linkedMapOf(
                "session_id" to sessionId,
                "fence" to fence,
                "steps" to list(
                    obj(
                        linkedMapOf(
                            "type" to str(enum = elementActions),
                            "package" to str(desc = "App the step runs in; must be in the session", max = 256),
                            "label" to str(max = 512),
                            "resource_id" to str(max = 512),
                            "text" to str(desc = "Required for set_text", max = 4096),
                            "direction" to str(enum = listOf("forward", "backward")),
                            "expect" to expect,
                        ),
                        listOf("type", "package", "expect"),
                    ),
                    min = 1, max = 8,
                ),
            ),
            listOf("session_id", "fence", "steps"),
        )
        "translation.download" -> Spec(
            linkedMapOf(
                "source" to str(desc = "Language tag, e.g. en", max = 16),
                "target" to str(desc = "Language tag, e.g. de", max = 16),
            ),
            listOf("source", "target"),
        )

        "screen.observe" -> Spec(
            linkedMapOf(
                "session_id" to sessionId,
                "screenshot" to bool("Include a screenshot (default true)"),
            ),
        )
        "notification.reply" -> Spec(
            linkedMapOf(
                "id" to str(desc = "From notification.list", max = 1024),
                "fingerprint" to str(desc = "From notification.list; a changed notification is refused", max = 64),
                "action_index" to int("Reply action index from notification.list (default 0)", 0, 20),
                "text" to str(max = 4096),
            ),
            listOf("id", "fingerprint", "text"),
        )
        "stream.start" -> Spec(
            linkedMapOf(
                "camera" to str(desc = "rear (default), front, or an enrolled lan:<id>; local cameras also need lan_camera permission", max = 80),
                "duration_seconds" to int(min = 10, max = 1800),
                "interval_seconds" to int(min = 2, max = 30),
            ),
        )
        "owner.configure" -> Spec(
            linkedMapOf(
                "action" to str(enum = OwnerActions.NAMES),
                "options" to JSONObject().put("type", "object").put("description", "Exact action options from GET /v1/owner/features"),
            ),
            listOf("action", "options"),
        )
        "feedback.create", "note.create" -> Spec(
            linkedMapOf("text" to str(max = 4096)),
            listOf("text"),
        )
        "images.barcode", "images.ocr" -> Spec(
            linkedMapOf(
                "file_id" to str(desc = "A file from file.put"),
                "gallery_id" to str(desc = "A gallery photo id"),
                "image_base64" to str(desc = "Image bytes, base64", max = 720000),
            ),
            description = "Give exactly one of file_id, gallery_id or image_base64",
        )
        "interaction.cancel", "file.get", "session.stop", "workflow.pause", "stream.status",
        "session.heartbeat", "workflow.run", "stream.stop", "alert.cancel", "stream.frame", "operation.get",
        "operation.cancel" -> Spec(
            linkedMapOf("id" to id),
            listOf("id"),
        )
        "application.event", "applet.event" -> Spec(
            linkedMapOf(
                "workflow_id" to id,
                "event_id" to str(desc = "Stable source event id; retries must preserve it", max = 128),
                "payload" to JSONObject().put("type", "object").put("description", "Source JSON, at most 16 KiB; normalized by the owner-approved applet trigger"),
            ),
            listOf("workflow_id", "event_id", "payload"),
        )
        "workflow.propose", "workflow.validate" -> Spec(
            linkedMapOf(
                "name" to str(max = 120),
                "trigger" to obj(
                    linkedMapOf(
                        "type" to str(enum = listOf("button", "interval", "charging", "geofence", "applet.event", "application.event")),
                        "seconds" to int("For interval (default 900)", 30, 86400),
                        "latitude" to num(-90.0, 90.0, desc = "Required for geofence"),
                        "longitude" to num(-180.0, 180.0, desc = "Required for geofence"),
                        "applet_id" to str(desc = "Applet identifier for applet.event", max = 80),
                        "application_id" to str(desc = "Legacy alias for applet_id; if both are supplied they must agree", max = 80),
                        "source_id" to str(desc = "Required for applet.event (and legacy application.event)", max = 80),
                        "transport" to str(enum = listOf("webhook", "notification")),
                        "package" to str(desc = "Required for notification transport", max = 256),
                        "adapter" to str(enum = listOf("generic", "tapo")),
                        "event_type" to str(desc = "Only dispatch this normalized event type; omitted accepts all", max = 80),
                        "cooldown_seconds" to int("Per device and normalized type (default 30)", 0, 86400),
                        "mapping" to obj(listOf("type", "device_id", "device_name", "title", "text", "occurred_at").associateWith {
                            // associateWith keeps the listed key order and runs this lambda once
                            // per key, so each of the six mapping fields gets its own string
                            // schema. obj is called without required, so every mapping field is
                            // optional.
                            str(desc = "Dotted source object path", max = 256)
                        }),
                        "radius_m" to int("For geofence (default 200)", 100, 10000),
                    ),
                    listOf("type"),
                    desc = "geofence needs latitude and longitude",
                ),
                "steps" to list(
                    obj(
                        linkedMapOf(
                            "type" to str(enum = listOf("notice", "speak", "ring", "alert", "event")),
                            "title" to str(desc = "Required for notice", max = 120),
                            "text" to str(desc = "Required for speak, alert and event", max = 4096),
                            "seconds" to int("For ring", 1, 30),
                            "destinations" to list(str(), desc = "Required for alert: 1-3 owner-approved destination ids", min = 1, max = 3),
                        ),
                        listOf("type"),
                    ),
                    min = 1, max = 32,
                ),
                "ui" to obj(
                    linkedMapOf(
                        "template" to str(enum = listOf("button", "status", "help")),
                        "title" to str(max = 120),
                        "text" to str(max = 1024),
                    ),
                    listOf("template"),
                ),
            ),
            listOf("name", "trigger", "steps"),
        )

        else -> Spec(emptyMap())
    }

    /**
     * Wraps property schemas into an object schema. Properties are copied into a new JSONObject by
     * iterating the map. required is always written, even as an empty array. additionalProperties
     * false makes a validator reject any key not in props, including misspelled optional fields.
     */
    private fun obj(
        props: Map<String, JSONObject>,
        required: List<String> = emptyList(),
        desc: String? = null,
    ): JSONObject {
        val obj = JSONObject().put("type", "object")
        val properties = JSONObject()
        for ((key, value) in props) properties.put(key, value)
        obj.put("properties", properties)
        // An empty list still yields an empty required array, so every object schema built here
        // carries the key.
        obj.put("required", JSONArray(required))
        obj.put("additionalProperties", false)
        // Nested objects such as expect and trigger use desc to carry rules the keywords cannot
        // express.
        if (desc != null) obj.put("description", desc)
        return obj
    }

    /**
     * Builds a string schema, adding description, maxLength and enum only when given. maxLength
     * counts characters, so max 720000 on a base64 field caps the encoded text, which decodes to
     * at most 540000 bytes.
     */
    private fun str(desc: String? = null, max: Int? = null, enum: List<String>? = null): JSONObject {
        val s = JSONObject().put("type", "string")
        if (desc != null) s.put("description", desc)
        if (max != null) s.put("maxLength", max)
        if (enum != null) s.put("enum", JSONArray(enum))
        return s
    }

    /**
     * Builds an integer schema. min and max are Long, and integer literals at call sites such as
     * int("...", 0, 55) are typed as Long. A null bound leaves that side open, e.g. seconds in
     * device.action gets minimum 1 and no maximum.
     */
    private fun int(desc: String? = null, min: Long? = null, max: Long? = null): JSONObject {
        val s = JSONObject().put("type", "integer")
        if (desc != null) s.put("description", desc)
        if (min != null) s.put("minimum", min)
        if (max != null) s.put("maximum", max)
        return s
    }

    /**
     * Unlike the other builders, both bounds are mandatory and always written. Used for geofence
     * latitude from -90 to 90 and longitude from -180 to 180.
     */
    private fun num(min: Double, max: Double, desc: String? = null): JSONObject {
        val s = JSONObject().put("type", "number").put("minimum", min).put("maximum", max)
        if (desc != null) s.put("description", desc)
        return s
    }

    /**
     * Boolean schema with an optional description. Defaults such as flashlight's true are stated
     * only in the text, since no default keyword is written.
     */
    private fun bool(desc: String? = null): JSONObject {
        val s = JSONObject().put("type", "boolean")
        if (desc != null) s.put("description", desc)
        return s
    }

    /**
     * Array schema whose items is one element schema applied to every entry; that element schema
     * may itself be shared, as expect is inside ui.sequence steps. minItems and maxItems are added
     * only when given, e.g. session.request apps needs 1 to 10 entries, while sensors.read which
     * allows 0 to 5.
     */
    private fun list(
        items: JSONObject,
        desc: String? = null,
        min: Int? = null,
        max: Int? = null,
    ): JSONObject {
        val s = JSONObject().put("type", "array").put("items", items)
        if (desc != null) s.put("description", desc)
        if (min != null) s.put("minItems", min)
        if (max != null) s.put("maxItems", max)
        return s
    }
}
