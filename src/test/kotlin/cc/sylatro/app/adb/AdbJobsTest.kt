package cc.sylatro.app.adb

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import cc.sylatro.app.AppStart
import cc.sylatro.app.Owner
import cc.sylatro.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** ADB self-grants from the running program, against the phone's ADB daemon stand-in (stubs/testnet/adbd.py). */
@RunWith(RobolectricTestRunner::class)
class AdbJobsTest {
    @Test
    fun theSetupScreenPairsGrantsAllAndRevokeUndoesIt() {
        AppStart.start().use { run ->
            val app = run.app
            // The owner turns Wireless debugging on in Developer options; it shows the pairing code.
            val wireless = Owner(run).run(listOf("grant", "wireless_debugging"))
            assertTrue(wireless, "pairing code" in wireless)

            // The owner opens ADB setup, types the code Wireless debugging shows and taps Use code.
            val activity = run.activity.get()
            (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
                .navController.navigate(R.id.adbSetup)
            run.pump(300)
            activity.findViewById<EditText>(R.id.code).setText(wireless.substringAfter("pairing code ").trim())
            activity.findViewById<Button>(R.id.use_code).performClick()
            run.waitFor(30_000) { AdbPairing.state.value?.startsWith("Pair") == true && AdbPairing.state.value != "Pairing…" }
            assertEquals("Paired. Sylatro can use ADB.", AdbPairing.state.value)
            assertTrue(app.adb.connected)

            // Grant all: one line per grant, each read back from Android.
            run.waitFor { activity.findViewById<Button>(R.id.grant_all).isEnabled }
            activity.findViewById<Button>(R.id.grant_all).performClick()
            val output = activity.findViewById<TextView>(R.id.grant_output)
            run.waitFor(60_000) { output.text.toString().let { it.startsWith("ok") || it.startsWith("failed") } }
            val lines = output.text.lines()
            assertTrue(lines.joinToString("\n"), lines.filter { !it.startsWith("skipped") }.all { it.startsWith("ok") })
            assertEquals(AdbGrants.all.size + 1, lines.size)
            assertTrue(run.json("GET", "/v1/adb/setup").getString("usb_prompt").contains(AdbGrants.ownAccessibilityServices(app).joinToString(":") + "\n"))

            // An agent with Fixer power reads them.
            val me = app.agents.all().first { it.name == "Tester" }
            app.agents.update(me.id) { it.copy(fixer = true) }
            val status = run.json("GET", "/v1/adb/status")
            assertTrue(status.toString(), status.getBoolean("paired") && status.getBoolean("secure_settings"))
            val held = status.getJSONArray("grants").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            assertTrue(held.toString(), held.filter { it.getString("key") != "tailscale" }.all { it.optBoolean("held") })
            // With Super Powers and the owner's ADB switch on, it runs a grant itself.
            app.agents.update(me.id) { it.copy(superPowers = true) }
            app.settings.setOn("adb", true)
            val granted = run.json("POST", "/v1/adb/grant", """{"grants":["usage"]}""")
            assertEquals(granted.toString(), "ok Usage access", granted.getJSONArray("results").getString(0))

            // Revoke Super Powers, confirmed in its dialog, takes them back.
            activity.findViewById<Button>(R.id.revokeSuper).performClick()
            button(ShadowDialog.getLatestDialog(), "Revoke")!!.performClick()
            run.waitFor(60_000) { button(ShadowDialog.getLatestDialog(), "OK") != null }
            assertFalse(app.adb.paired)
            assertFalse(AdbGrants.holdsSecureSettings(app))
            val after = AdbGrants.all.filter { it.key != "tailscale" }.map { it.key to it.check(app) }
            assertTrue(after.toString(), after.none { it.second == true })
        }
    }

    private fun button(dialog: Dialog?, label: String): Button? {
        fun find(v: View): Button? = when {
            v is Button && v.text.toString().equals(label, ignoreCase = true) && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return dialog?.takeIf { it.isShowing }?.window?.decorView?.let(::find)
    }
}
