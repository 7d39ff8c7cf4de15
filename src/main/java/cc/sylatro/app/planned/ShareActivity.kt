/*
 * Shows a share from another app to the user and, once they confirm, stores it with one agent
 * chosen by the user. onCreate checks the shares feature and the incoming intent, then builds a
 * preview of the files or text on an IO coroutine and shows a review dialog. chooseRecipient lists
 * the allowed agents and checks access again just before saving. Each file, or the text, is passed
 * to app.transfers.save, and a share.created event is recorded for it. Every exit path finishes
 * the activity.
 */
package cc.sylatro.app.planned

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.core.Agent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream

class ShareActivity : AppCompatActivity() {
    val app get() = application as BridgeApp

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The feature switch is checked before the agent list is read, so an empty agent list only
        // matters while sharing is on.
        if (!app.settings.isOn("shares")) return fail("Turn on Share to an agent in Feature enablement first.")
        val agents = app.agents.all().filter { it.allows("shares") }
        if (agents.isEmpty()) return fail("Add an agent with sharing access first.")
        // A multi-send reads the URI list, and any other action wraps the single stream. A missing
        // extra gives an empty list in both cases.
        val uris = if (intent.action == Intent.ACTION_SEND_MULTIPLE) IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        // The text is kept even when URIs arrive, but it is only sent when the URI list is empty.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        // Accept at most ten content URIs from other apps (never this app's own file provider), or non-blank text up to 200 000 chars
        if (uris.size > 10 || uris.any { it.scheme != ContentResolver.SCHEME_CONTENT || it.authority == "$packageName.fileprovider" } || (uris.isEmpty() && text.isNullOrBlank()) || (text?.length ?: 0) > 200_000) return fail("Share up to ten content files or 200 KB of text.")
        // This placeholder is shown until the preview coroutine replaces it.
        val summary = TextView(this).apply { this.text = "Choose which agent receives this share. It may retain a copy on its own servers."; setPadding(32, 48, 32, 32) }
        setContentView(summary)
        lifecycleScope.launch {
            val preview = withContext(Dispatchers.IO) { runCatching {
                // Each file becomes a line such as "1. a.pdf (2048 bytes)". A null or empty cursor
                // gives "Unnamed file", and any exception swaps the whole preview for the fallback
                // message.
                if (uris.isEmpty()) text.orEmpty() else uris.mapIndexed { index, uri -> contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null).use { c -> if (c?.moveToFirst() == true) "${index + 1}. ${c.getString(0)} (${if (c.isNull(1)) "unknown size" else "${c.getLong(1)} bytes"})" else "${index + 1}. Unnamed file" } ?: "${index + 1}. Unnamed file" }.joinToString("\n")
            }.getOrDefault("Could not inspect the shared files") }
            summary.text = "${if (uris.isEmpty()) "Shared text" else "${uris.size} shared file(s)"}:\n\n$preview\n\nChoose an agent below. It may retain a copy on its own servers."
            // Cancelling or dismissing the dialog finishes the activity, so it never stays open
            // with no UI.
            AlertDialog.Builder(this@ShareActivity).setTitle("Review share").setMessage(summary.text).setPositiveButton("Choose agent") { _, _ -> chooseRecipient(agents, uris, text) }.setNegativeButton("Cancel") { _, _ -> finish() }.setOnCancelListener { finish() }.show()
        }
    }

    fun chooseRecipient(agents: List<Agent>, uris: List<Uri>, text: String?) {
        AlertDialog.Builder(this).setTitle("Share to agent").setItems(agents.map { it.name }.toTypedArray()) { _, index ->
            val agent = agents[index]
            lifecycleScope.launch {
                // Access is checked again on IO because it may have been revoked while the dialogs
                // were open. A single null entry stands for the text share. Items are saved in
                // order, and one that fails stops the rest without undoing the items already
                // saved.
                runCatching { withContext(Dispatchers.IO) { if (!app.settings.isOn("shares") || app.agents.get(agent.id)?.allows("shares") != true) error("Sharing access was revoked"); (uris.ifEmpty { listOf<Uri?>(null) }).forEach { uri -> val name = if (uri == null) "shared.txt" else contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { c -> if (c?.moveToFirst() == true) c.getString(0) else null } ?: "shared.txt"; val stream = uri?.let(contentResolver::openInputStream) ?: ByteArrayInputStream((text.orEmpty()).toByteArray()); val item = app.transfers.save(agent.id, name, uri?.let(contentResolver::getType) ?: "text/plain", "shares", stream); app.interactions.event(agent.id, "share.created", JSONObject().put("id", item.getString("id")).put("kind", "shares").put("name", name)) } } }.onSuccess { Toast.makeText(this@ShareActivity, "Shared with ${agent.name}", Toast.LENGTH_SHORT).show(); finish() }.onFailure { fail(it.message ?: "Could not share") }
            }
        }.setNegativeButton("Cancel") { _, _ -> finish() }.setOnCancelListener { finish() }.show()
    }

    /**
     * Uses a long toast so the reason stays visible after the activity closes.
     */
    fun fail(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); finish() }
}
