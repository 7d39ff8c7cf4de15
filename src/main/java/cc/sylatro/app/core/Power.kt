package cc.sylatro.app.core

/**
 * An owner-granted power that privileged operations need (see `PowerGate`). [label] is the name
 * the owner and the agent see; [reason] is the `forbidden` error's reason when it is missing.
 */
enum class Power(val label: String, val reason: String) {
    /** Every bug report, moving reports, attaching images. */
    FIXER("Sylatro Fixer Mode", "fixer_mode_off"),

    /** ADB shell and grants, changing settings, every agent's log. */
    SUPER("Agent Super Powers", "super_powers_off"),
}
