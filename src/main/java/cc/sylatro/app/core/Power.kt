package cc.sylatro.app.core

/**
 * An owner-granted power that privileged operations need (see `PowerGate`). [id] is the agent
 * record's flag name, [label] is the name the owner and the agent see; [reason] is the
 * `forbidden` error's reason when it is missing.
 */
enum class Power(val id: String, val label: String, val reason: String) {
    /** Every bug report, moving reports, attaching images. */
    FIXER("fixer_mode", "Sylatro Fixer Mode", "fixer_mode_off"),

    /** ADB shell and grants, changing settings, every agent's log. */
    SUPER("super_powers", "Agent Super Powers", "super_powers_off"),
}
