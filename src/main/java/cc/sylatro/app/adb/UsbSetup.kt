/*
 * Supplies the text behind ADB setup: a fixed, ordered list of laptop setup steps (a short title
 * plus detail) and a builder that assembles the numbered prompt an agent runs. The builder takes
 * the package name and a caller-supplied list of shell commands, places fixed preparation steps
 * first, and lists the commands in their given order under step 4. Accessibility-service writes
 * among those commands are rewritten into merge instructions for the phone's live setting rather
 * than passed through. Verification, in-app follow-up, revocation notes and Tailscale lines from
 * TailscaleHelp come after the commands, and each call builds a new string.
 */
package cc.sylatro.app.adb

import cc.sylatro.app.core.TailscaleHelp

// The ADB setup path. Two pieces: the one-time laptop setup, and the copyable
// prompt an agent runs to set the grants up.
object UsbSetup {

    /**
     * One piece of laptop setup, as shown on the ADB setup screen.
     *
     * @param title a short numbered instruction.
     * @param how the where-to-tap detail.
     */
    class Step(val title: String, val how: String)

    /** The laptop half, in order. */
    val steps: List<Step> = listOf(
        Step(
            "1. Get a USB cable and a laptop",
            "A cable that fits this phone and your laptop, and an AI agent on the laptop: " +
                "Claude Code, Codex or Cursor.",
        ),
        Step(
            "2. Turn on Developer options",
            "Settings → About phone (Samsung: Software information) → tap Build number 7 times, " +
                "then enter your PIN.",
        ),
        Step(
            "3. Turn on USB debugging",
            "Settings → System → Developer options (Samsung: Settings → Developer options) → " +
                "USB debugging → on.",
        ),
        Step(
            "4. Plug the phone in",
            "Unlock the phone. When it asks \"Allow USB debugging?\", check the computer is " +
                "yours, then tap Allow. Choose Always allow only for a computer you trust.",
        ),
        Step(
            "5. Give your agent the prompt",
            "Tap Share prompt and send it to your laptop (email it to yourself, or any chat app), " +
                "then paste it into your agent and let it run. The rows under Give Sylatro full " +
                "access turn On as it works.",
        ),
    )

    /**
     * The agent-facing prompt the owner pastes into their agent.
     *
     * The grant commands are passed in rather than read here. An accessibility
     * command is not handed over as is: the agent is told to merge Sylatro's own
     * components into the phone's live list instead of overwriting it.
     */
    fun prompt(packageName: String, commands: List<String>): String = buildString {
        /**
         * The package name is interpolated into several steps, so whatever string the caller
         * passes appears verbatim in every adb command that names the app.
         */
        append("Please set up the Sylatro app on my Android phone over USB. The phone is plugged into this computer,\n")
        append("and Developer options and USB debugging are on. Sylatro's package name is $packageName.\n\n")

        /**
         * Steps 1 to 3 are fixed text; only the package name varies, and step 3 tells the agent to
         * stop if the package path is missing.
         */
        append("1. Check that adb works: run `adb version`. If it's missing, install Android platform-tools after asking me\n")
        append("   (macOS: `brew install android-platform-tools`; Windows: `winget install Google.PlatformTools`;\n")
        append("   Linux: `sudo apt install adb`; or https://developer.android.com/tools/releases/platform-tools).\n")
        append("2. Run `adb devices`.\n")
        append("   - \"unauthorized\": ask me to unlock the phone and tap Allow on \"Allow USB debugging?\", then run it again.\n")
        append("   - Nothing listed: ask me to try another cable or USB port, or to pick File transfer in the phone's USB notification.\n")
        append("   - More than one device: ask me which one, and add `-s <serial>` to every adb command below.\n")
        append("3. Check Sylatro is installed: `adb shell pm path $packageName` should print a path. If not, tell me and stop.\n")
        append("   Use `adb -s <serial>` for every command, even when only one device is connected. Confirm the intended phone and Android user/profile before changing access.\n")
        append("   Explain that this grants notification, screen, camera, microphone and other declared access; proceed only for the owner's requested full-access setup.\n")
        append("4. Run each of these, one at a time, as `adb shell \"<command>\"`. Some may fail on older Android versions;\n")
        append("   note them and carry on.\n")
        /**
         * Commands are emitted in list order, each indented three spaces under step 4; an empty
         * list leaves step 4 with only its header lines.
         */
        for (command in commands) {
            // The match needs the exact prefix including its trailing space, so a command spaced
            // differently falls through to the verbatim branch. Example with package "p":
            // ":p/.A:q/.B:" trims to "p/.A:q/.B", splits into "p/.A" and "q/.B", and the filter
            // keeps only "p/.A" because its text before the slash equals "p".
            if (command.startsWith("settings put secure enabled_accessibility_services ")) {
                // Keep only this app's own components from the colon-separated list.
                val requested = command.removePrefix("settings put secure enabled_accessibility_services ").trim()
                    .trim(':')
                    .split(':')
                    .filter { it.substringBefore('/') == packageName }
                // The raw command is never printed in this branch; these lines replace it, so the
                // agent reads and merges the phone's current list instead of writing the caller's
                // full list.
                append("   Before enabling accessibility, read `settings get secure enabled_accessibility_services` LIVE on the selected phone.\n")
                append("   Merge the following Sylatro components into that live colon-separated list, deduplicate, and write the merged list back.\n")
                append("   Treat null as empty. Do not overwrite other services or restore removed services from an old prompt.\n")
                // The kept components are rejoined with colons; if none belonged to the package,
                // the list after the colon is empty.
                append("   Add only these Sylatro components: ${requested.joinToString(":")}\n")
                append("   Write with `settings put secure enabled_accessibility_services '<merged-live-list>'`.\n")
            } else append("   $command\n")
        }
        /**
         * Verification uses the package name again so the agent checks this app's package and
         * appops state alongside the accessibility setting.
         */
        append("5. Verify the changes yourself where possible (dumpsys package $packageName, appops get $packageName, and settings get secure enabled_accessibility_services).\n")
        append("   A zero exit code alone is not proof. If you have Sylatro API access, also read GET /v1/adb/status and GET /v1/capabilities.\n")
        append("   Report working, still off, unsupported and unverified separately; never call an unreadable grant successful.\n")
        append("6. Guide me to Sylatro → More → Settings → Max Agentic Control to enable its feature switches and finish remaining prompts.\n")
        append("   ADB grants do not enable every Sylatro setting or your per-agent authorization. Never grant yourself Agent Super Powers.\n")
        /**
         * The App info intent is targeted with the package URI, so it opens this app's details
         * page for the restricted-settings step.
         */
        append("   If Android still blocks access: open App info with `am start -a android.settings.APPLICATION_DETAILS_SETTINGS -d package:$packageName`.\n")
        append("   Ask me to tap ⋮ → Allow restricted settings, confirm privately, return to Sylatro and retry the blocked access.\n")
        append("   Give one step at a time and wait. If that menu is absent, report the Android/OEM or device-policy blocker; don't disable security.\n")
        append("   More → ADB setup → Revoke Super Powers removes special ADB access; ordinary camera/microphone permissions remain until removed in App info. Turning Max Agentic Control off turns off Sylatro switches.\n")
        /**
         * Step 7 has only this header here; each line returned by TailscaleHelp.usbPromptSteps()
         * follows it with the same three-space indent.
         */
        append("7. Sylatro reaches my agents over Tailscale, so check it too.\n")
        // The Tailscale steps come from TailscaleHelp.
        for (step in TailscaleHelp.usbPromptSteps()) append("   $step\n")
        /**
         * A blank line separates the numbered steps from the closing restriction so it reads as
         * applying to the whole prompt.
         */
        append("\n")
        append("Only run the commands above on the phone; don't change anything else on it.\n")
    }
}
