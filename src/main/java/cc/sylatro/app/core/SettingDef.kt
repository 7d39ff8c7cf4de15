package cc.sylatro.app.core

/**
 * One setting of the catalogue ([SettingsCatalog]): its dotted [key], wire [type] ("boolean",
 * "integer", "number", "string", "array" or "object"), [description], allowed values ([enum]),
 * inclusive bounds ([min], [max]; null leaves a side open) and the [lock] that keeps agents from
 * changing it.
 */
class SettingDef(
    val key: String,
    val type: String,
    val description: String,
    val enum: List<String>? = null,
    val min: Double? = null,
    val max: Double? = null,
    lockedBy: SettingLock? = null,
) {
    /** Why agents can never change this setting; null when they may, given the rights. */
    val lock: SettingLock? = lockedBy

    /** The section is the key's first part: "phone.dnd" is in "phone". */
    val section: String get() = key.substringBefore('.')

    /** Unlocked and of a type [SettingsCatalog.parse] can set. */
    val writable: Boolean get() = lock == null && type in SETTABLE

    private companion object {
        val SETTABLE = setOf("boolean", "integer", "number", "string")
    }
}

/** Why a setting is locked against agents: [id] is the wire reason, [why] the explanation. */
enum class SettingLock(val id: String, val why: String) {
    GATE("gate", "This switch decides whether agents may change settings at all; only the owner sets it on the phone."),
    OWNER("owner_only", "Only the owner changes this, in Sylatro on the phone."),
    ANDROID("android", "Android decides this; the owner changes it in the phone's own settings."),
    DISCONNECTS("disconnects", "Changing it would cut agents off from the phone; only the owner changes it there."),
    STATUS("status", "This reports a state; nobody sets it."),
}
