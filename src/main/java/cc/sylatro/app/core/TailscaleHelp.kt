/*
 * Collects the Tailscale package and component names and the shell command strings, then builds
 * text instructions for joining a computer or a USB-attached phone to the same tailnet.
 * computerPrompt builds one numbered prompt and changes steps 1, 3 and 4 depending on whether the
 * phone host and tailnet name are known. usbPromptSteps reuses CONNECT_COMMAND and adds
 * keepOnCommands at the end. It only builds strings and keeps no mutable state.
 */
package cc.sylatro.app.core

object TailscaleHelp {

    const val PACKAGE = "com.tailscale.ipn"
    const val DOWNLOAD_URL = "https://tailscale.com/download"
    // Opens the Tailscale listing in the Play Store.
    const val PLAY_COMMAND =
        "am start -a android.intent.action.VIEW -d market://details?id=$PACKAGE"

    /**
     * CONNECT_COMMAND names this same component in the am short form, where the package is
     * followed by a slash and the class is written relative to it with a leading dot.
     */
    const val RECEIVER = "com.tailscale.ipn.IPNReceiver"
    const val ACTION_CONNECT = "com.tailscale.ipn.CONNECT_VPN"
    // Asks the Tailscale app to bring its VPN up.
    const val CONNECT_COMMAND =
        "am broadcast -a $ACTION_CONNECT -n $PACKAGE/.IPNReceiver"

    // Shell commands that let Tailscale stay on and run in the background.
    val keepOnCommands = listOf(
        "appops set $PACKAGE ACTIVATE_VPN allow",
        "settings put secure always_on_vpn_app $PACKAGE",
        "settings put secure always_on_vpn_lockdown 0",
        "dumpsys deviceidle whitelist +$PACKAGE",
        "cmd appops set $PACKAGE RUN_ANY_IN_BACKGROUND allow",
    )

    /**
     * Hands the MagicDNS name straight to CallbackRules.tailnetDomain, so any handling of null or
     * odd names happens there.
     */
    fun tailnetName(magicDns: String?): String? = CallbackRules.tailnetDomain(magicDns)

    // Instructions for an agent on the computer to join the phone's tailnet.
    fun computerPrompt(
        phoneHost: String?,
        port: Int,
        tailnet: String?,
    ): String = buildString {
        append("Please put this computer on my Tailscale network, so you can reach my Android phone through the Sylatro app.\n\n")
        append("1. Check whether Tailscale is already here: run `tailscale status`.\n")
        // If the phone host is known and the status check lists it, the agent skips installing and
        // signing in and goes straight to the reachability check.
        if (phoneHost != null)
            append("   If it works and lists $phoneHost, skip to step 4.\n")
        append("2. If it's missing, install it (ask me first):\n")
        append("   - macOS: `brew install --cask tailscale` (or the app from https://tailscale.com/download), then open Tailscale.\n")
        append("   - Windows: `winget install tailscale.tailscale`.\n")
        append("   - Linux: `curl -fsSL https://tailscale.com/install.sh | sh`.\n")
        append("   - A container, sandbox or server where you can't install a VPN: run tailscaled in userspace mode\n")
        append("     (`tailscaled --tun=userspace-networking`) and tell me, so I pick \"Tailscale, userspace host\" in Sylatro.\n")
        append("3. Run `tailscale up`. It prints a login link: give it to me and wait. I open it and sign in with the\n")
        append("   same account my phone uses")
        // Step 3 is split across appends so the optional network name lands before the period,
        // e.g. tailnet "net1" gives "uses (my network is net1)."
        if (tailnet != null) append(" (my network is $tailnet)")
        append(". Signing in is all it takes; there's no network to create.\n")
        // A 401 from the health endpoint counts as success because it shows the phone answered.
        // Without a host, the check falls back to looking for the phone in the status list.
        if (phoneHost != null) {
            append("4. Check the phone answers: `tailscale ping $phoneHost`, then\n")
            append("   `curl -sS -m 10 http://$phoneHost:$port/v1/health`. A 401 reply is good: it means the phone is reachable.\n")
        } else {
            append("4. Check the phone shows up in `tailscale status`. Sylatro shows its address under Agents.\n")
        }
        append("5. Tell me in plain words whether it worked. If the phone isn't listed, ask me to check that Tailscale\n")
        append("   is on in the phone's Tailscale app and that both are signed in to the same account.\n")
    }

    /**
     * The returned lines go into a prompt unchanged. Leading spaces nest them under the first
     * step, and each keepOnCommands entry is indented five spaces so it sits under the bullet that
     * says to wrap it in adb shell.
     */
    fun usbPromptSteps(): List<String> = listOf(
        "Check Tailscale on the phone: `adb shell pm path $PACKAGE`.",
        "   - Not installed: run `adb shell \"am start -a android.intent.action.VIEW -d market://details?id=$PACKAGE\"`, ask me to tap Install, then to open Tailscale and sign in.",
        "   - Installed: run `adb shell \"ip -4 addr\"` and look for a 100.x address. None: ask me to open Tailscale and",
        "     sign in (or tap Connect), then run `adb shell \"$CONNECT_COMMAND\"` and check again.",
        "   - Once it's installed, run each of these as `adb shell \"<command>\"` so it stays on:",
    ) + keepOnCommands.map { "     $it" }
}
