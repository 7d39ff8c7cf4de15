/*
 * Names the commands and maps each one to the capability scope that governs it. The reads and
 * mutations sets divide command names into non-mutating and mutating ones. scope resolves a name
 * by checking its when branches in order, and the first match wins.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError

object Commands {
    val reads = setOf(
        "capabilities", "events", "operation.get", "operation.list",
        "session.list", "screen.observe", "screen.wait",
        "interaction.get", "interaction.list", "notification.list", "file.list",
        "file.get", "workflow.list", "workflow.validate", "stream.status", "stream.frame",
        "phone.status", "phone.context", "location.fix", "sensors.read", "images.ocr",
        "images.barcode", "translation.run", "peripheral.list", "diagnostics", "alert.list"
    )
    val mutations = setOf(
        "applet.event", "application.event",
        "interaction.create", "interaction.cancel", "session.request", "session.heartbeat",
        "session.stop", "ui.action", "ui.sequence", "device.action", "speech.transcribe",
        "translation.download", "notification.reply", "file.put", "workflow.propose",
        "workflow.pause", "workflow.run", "stream.start", "stream.stop",
        "peripheral.action", "note.create", "feedback.create", "alert.trigger",
        "alert.cancel", "owner.configure", "operation.cancel"
    )

    /**
     * Branch order matters. operation.cancel maps to diagnostics because its branch runs before
     * the diagnostics set. screen.wait maps to screen.control rather than screen.observe.
     * notification.reply becomes notifications.reply, and every other notification.* name becomes
     * notifications.read.
     */
    @Throws(ApiError::class)
    fun scope(name: String): String = when {
        name == "owner.configure" -> "owner.configuration"
        name == "operation.cancel" -> "diagnostics"
        name.startsWith("session.") || name.startsWith("ui.") || name == "screen.wait" -> "screen.control"
        name == "screen.observe" -> "screen.observe"
        name.startsWith("interaction.") || name == "note.create" || name == "feedback.create" -> "interactions"
        name == "events" -> "events.read"
        name.startsWith("notification.") -> if (name.endsWith("reply")) "notifications.reply" else "notifications.read"
        name.startsWith("file.") -> "files"
        // Names accepted by ApplicationEvents.isAppletEvent also map to workflows.
        name.startsWith("workflow.") || ApplicationEvents.isAppletEvent(name) -> "workflows"
        name.startsWith("stream.") -> "monitoring"
        name == "device.action" -> "intents"
        name.startsWith("alert.") -> "alerts"
        name.startsWith("translation.") -> "translation"
        name.startsWith("peripheral.") -> "peripherals"
        name in setOf("phone.status", "phone.context", "diagnostics", "operation.get", "operation.list") -> "diagnostics"
        name == "location.fix" -> "location"
        name == "sensors.read" -> "sensors"
        // These three command names are also the names of their scopes, so they are returned
        // unchanged.
        name in setOf("images.ocr", "images.barcode", "speech.transcribe") -> name
        else -> throw ApiError(404, "unknown_tool", "Unknown tool")
    }
}
