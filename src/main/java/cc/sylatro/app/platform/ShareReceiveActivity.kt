/*
 * Takes content shared from another app and hands it to one agent's file storage. Agents qualify
 * only with a "files" grant and the "files" capability switched on. If none qualify, a dialog
 * points to Device tools. Otherwise the user picks an agent, which is authorized and then receives
 * either the shared content URI or the shared text. Every outcome closes the activity.
 */
package cc.sylatro.app.platform

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiError

import org.json.JSONObject

class ShareReceiveActivity : AppCompatActivity() {
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val app = application as BridgeApp
        // finish() returns Unit, so any action other than a send closes the activity and exits
        // onCreate.
        if (intent.action != Intent.ACTION_SEND) return finish()
        val eligible = app.policy.agents().filter {
            // The capability check ignores the agent, so while it is off the list is empty
            // whatever the grants.
            app.platform.hasGrant(it.id, "files") && Capabilities.enabled(app, "files")
        }
        if (eligible.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("No agent has file access")
                .setMessage("Enable Files and shares and grant it to your agent in Device tools.")
                .setPositiveButton("Open Device tools") { _, _ ->
                    startActivity(Intent(this, ControlCenterActivity::class.java))
                    finish()
                }
                .setNegativeButton("Cancel") { _, _ -> finish() }
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Share with which agent?")
            .setItems(eligible.map { it.name }.toTypedArray()) { _, which ->
                try {
                    val agent = eligible[which]
                    // Runs before any import, so an authorization failure lands in the catch
                    // below.
                    app.platform.authorize(agent.id, "files")
                    val stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    // Only content: URIs are imported; a missing stream or any other scheme falls
                    // through to text.
                    if (stream?.scheme == "content") {
                        app.platform.files.import_(agent.id, stream)
                    } else {
                        // Text is cut to 32,768 characters; with neither stream nor text, the 422
                        // error message appears as the toast.
                        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.take(32_768)
                            ?: throw ApiError(422, "unsupported_share", "Share text or a supported document")
                        app.platform.files.put(agent.id, JSONObject()
                            .put("name", "Shared text.txt")
                            .put("mime", "text/plain")
                            .put("data_base64", Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)))
                    }
                    Toast.makeText(this, "Shared with ${agent.name}", Toast.LENGTH_SHORT).show()
                } catch (error: Exception) {
                    Toast.makeText(this,
                        if (error is ApiError) error.message else "Could not import this share",
                        Toast.LENGTH_LONG).show()
                }
                // Success and failure alike end the activity.
                finish()
            }
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
