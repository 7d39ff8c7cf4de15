package cc.sylatro.app.update

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.location.LocationManager
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cc.sylatro.app.AppStart
import cc.sylatro.app.platform.Capabilities
import cc.sylatro.app.platform.ControlCenterActivity
import java.io.File
import java.security.cert.CertificateFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Updates, owner features and battery events from the running program, against the update server's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AndroidSigningInfo::class, ReadFileDataSource::class, PlainFileSystem::class])
class UpdateJobsTest {
    @Test
    fun theDailyCheckFindsTheNewerVersionThenDownloadsVerifiesAndInstallsIt() {
        // A start is a new process on a phone; Robolectric's sandbox keeps an earlier test's open update flow.
        UpdateDialog::class.java.getDeclaredField("active").apply { isAccessible = true }.set(UpdateDialog, null)
        AppStart.start().use { run ->
            // The phone: the app installed is signed with the release key the stand-in signs its releases with,
            // and the owner lets Sylatro install apps.
            val pm = run.app.packageManager
            val release = File("/run/sylatro-testnet/${System.getenv("SYLATRO_NETNS") ?: "sylatro"}/release.pem").inputStream()
                .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            shadowOf(pm).getInternalMutablePackageInfo(run.app.packageName).signingInfo =
                SigningInfo(3, listOf(Signature(release.encoded)), listOf(release.publicKey), null)
            shadowOf(pm).setCanRequestPackageInstalls(true)

            // The launcher's daily check offers the stand-in's release, one version above the installed one.
            run.waitFor { button(ShadowDialog.getLatestDialog(), "Download") != null }
            assertTrue(text(ShadowDialog.getLatestDialog()).contains("1.8.1687"))
            button(ShadowDialog.getLatestDialog(), "Download")!!.performClick()
            run.waitFor(30_000) { log(run, "diagnostic").any { it.startsWith("Update refused") || it.startsWith("Update download verified") } }
            val lines = log(run, "diagnostic")
            assertTrue(lines.toString(), lines.any { it.startsWith("Update download verified from updates.example: 1.8.1687 (1687)") })

            // Install: Android's installer gets a session for this package, committed without asking the owner.
            run.waitFor { button(ShadowDialog.getLatestDialog(), "Install") != null }
            button(ShadowDialog.getLatestDialog(), "Install")!!.performClick()
            run.waitFor { log(run, "diagnostic").any { it.startsWith("Update without Android's confirm: committing 1.8.1687 (1687)") } }
            assertEquals(run.app.packageName, pm.packageInstaller.mySessions.single().appPackageName)
            // Robolectric's installer answers the commit with no status, which the app takes as a refusal: it then
            // hands the file to Android's installer screen.
            run.waitFor { log(run, "diagnostic").any { it.startsWith("Update handed to Android's installer: 1.8.1687 (1687)") } }
            val view = generateSequence { shadowOf(run.app).nextStartedActivity }.last { it.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", view.type)
        }
    }

    @Test
    fun ownerFeaturesAnswerAndAnApprovedTourStarts() {
        AppStart.start().use { run ->
            val features = run.json("GET", "/v1/owner/features").getJSONArray("actions").toString()
            assertTrue(features, features.contains("tour.start"))
            // The resources inventory lists the translation models ML Kit keeps: English bundled, the rest to download.
            val resources = run.json("GET", "/v1/resources").getJSONArray("resources")
            val models = (0 until resources.length()).map(resources::getJSONObject).filter { it.getString("kind") == "translation_model" }
            assertEquals(listOf("en"), models.filter { it.getBoolean("installed") }.map { it.getString("language") })
            assertTrue(models.size > 1)

            // What a tour needs on the phone: the switches, location and notifications.
            val app = run.app
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
            for (s in listOf("interactions", "location", "speaker")) app.settings.setOn(s, true)
            val agent = app.policy.agents().first { it.name == "Tester" }.id
            Capabilities.setEnabled(app, "owner.configuration", true)
            app.platform.grant(agent, "owner.configuration")

            val body = JSONObject().put("action", "tour.start")
                .put("options", JSONObject().put("kinds", org.json.JSONArray(listOf("history"))).put("interval_s", 60)).toString()
            val (code, text) = post(run, "/v1/owner/configure", body, "tour-key-0001")
            assertEquals(text, 200, code)
            val id = JSONObject(text).getString("id")
            assertEquals("awaiting_owner", run.json("GET", "/v2/operations/$id").getString("status"))
            assertEquals(null, app.tours.current())

            val screen = Robolectric.buildActivity(ControlCenterActivity::class.java,
                Intent(app, ControlCenterActivity::class.java).putExtra("review_id", id)).setup().get()
            button(screen.window.decorView, "Approve")!!.performClick()
            run.waitFor { app.platform.store.find(id, kind = "operation")?.optString("status") != "running" }
            val done = run.json("GET", "/v2/operations/$id")
            assertEquals(done.toString(), "completed", done.getString("status"))
            assertEquals(agent, app.tours.current()?.agentId)
        }
    }

    @Test
    fun aFallingBatteryRaisesTheLowEvent() {
        AppStart.start().use { run ->
            // The host's battery (testhost.HostPhone) starts above the low mark, on battery; then it falls.
            run.pump(200)
            run.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 14).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
            run.waitFor { log(run, "diagnostic").any { it.startsWith("battery.low at 14%") } }
        }
    }

    /** The messages of the program's log on [channel], newest last. */
    private fun log(run: AppStart, channel: String): List<String> {
        val entries = run.json("GET", "/v1/log?channel=$channel&order=asc&limit=500").getJSONArray("entries")
        return (0 until entries.length()).map { entries.getJSONObject(it).optString("message") }
    }

    private fun post(run: AppStart, path: String, body: String, key: String): Pair<Int, String> =
        run.call("POST", path, body, headers = mapOf("Idempotency-Key" to key))

    private fun views(v: View?): Sequence<View> = sequence {
        if (v == null) return@sequence
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun button(view: View?, label: String): Button? =
        views(view).filterIsInstance<Button>().firstOrNull { it.text.toString() == label && it.isShown }

    private fun button(dialog: Dialog?, label: String): Button? =
        dialog?.takeIf { it.isShowing }?.window?.decorView?.let { button(it, label) }

    private fun text(dialog: Dialog?): String =
        views(dialog?.window?.decorView).filterIsInstance<TextView>().joinToString(" ") { it.text.toString() }
}
