/*
 * Serves one transfer kind's upload, list, delete and download endpoints for the calling agent,
 * backed by the app's transfer store. Each endpoint is gated by requireUsable, then dispatched on
 * HTTP method and on whether an id path parameter exists. Uploads accept a raw file body or base64
 * JSON, then log a file.received event and notify the owner. Delete and download first check that
 * the stored transfer's kind matches this module.
 */
package cc.sylatro.app.planned

import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import io.ktor.server.routing.Route
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Files / downloads / shares. `kind` is "files", "shares" or "downloads". */
class TransferModule(
    app: BridgeApp,
    val kind: String,
) : Capability(app) {
    override val id = kind
    /**
     * Any kind other than "files" or "shares" falls back to the downloads strings, and
     * descriptionRes below does the same.
     */
    override val titleRes = when (kind) {
        "files" -> R.string.cap_files
        "shares" -> R.string.cap_shares
        else -> R.string.cap_downloads
    }
    override val descriptionRes = when (kind) {
        "files" -> R.string.cap_files_desc
        "shares" -> R.string.cap_shares_desc
        else -> R.string.cap_downloads_desc
    }
    override val group = "files"
    override val switchKey: String = kind
    /**
     * Only planned transfer specs tagged with this kind are installed, so each module instance
     * serves its own subset.
     */
    override val endpoints: List<EndpointSpec> = PlannedEndpoints.transfers.filter { it.capability == kind }

    override fun Route.install(api: ApiServer) {
        for (spec in endpoints) api.endpoint(this, spec, admit = { _, _ -> requireUsable() }) {
            val req = this
            requireUsable()
            val agent = req.agent!!.id
            when {
                spec.method == "POST" -> {
                    val body = req.body
                    // The name comes from the body "name", then the "filename" query, then the
                    // "name" query, then "file", and is passed through Rules.name.
                    val name = Rules.name(body.optString("name", req.query("filename") ?: req.query("name") ?: "file"))
                    // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain".
                    val mime = req.body.optString("mime", req.header("Content-Type") ?: "application/octet-stream")
                        .substringBefore(';')
                    val raw = req.takeRawFile()
                    val created = withContext(Dispatchers.IO) {
                        try {
                            // A raw body wins, and base64 is read only when none was sent. A
                            // missing or undecodable data_base64 becomes invalid_parameter.
                            val input: InputStream = raw?.inputStream()
                                ?: try {
                                    ByteArrayInputStream(Base64.decode(req.body.getString("data_base64"), Base64.DEFAULT))
                                } catch (_: Exception) {
                                    throw ErrorCatalog.error("invalid_parameter", "Provide a raw file body or data_base64.")
                                }
                            api.app.transfers.save(agent, name, mime, kind, input)
                        } finally {
                            // The temporary raw file is removed whether the save succeeds or
                            // throws.
                            raw?.delete()
                        }
                    }
                    api.app.interactions.event(agent, "file.received", JSONObject().put("file_id", created.getString("id")).put("name", name))
                    OwnerToolsActivity.notify(api.app, "${req.agentName} sent a file", "Review it in Device tools", 705)
                    Reply.Json(created, 201)
                }
                // Any non-POST request without an id path parameter lists this kind's transfers.
                req.path("id") == null ->
                    Reply.Json(JSONObject().put("items", JSONArray(api.app.transfers.list(agent, kind))))
                spec.method == "DELETE" -> {
                    val transfer = api.app.transfers.get(req.path("id")!!, agent)
                    // A transfer of another kind is reported as not_found rather than deleted.
                    if (transfer.getString("kind") != kind) throw ErrorCatalog.error("not_found", "No transfer here.")
                    api.app.transfers.delete(req.path("id")!!)
                    Reply.Json(JSONObject().put("deleted", true))
                }
                else -> {
                    val transfer = api.app.transfers.get(req.path("id")!!, agent)
                    if (transfer.getString("kind") != kind) throw ErrorCatalog.error("not_found", "No transfer here.")
                    val file = api.app.transfers.file(transfer)
                    // The whole file is read into memory before replying.
                    val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                    Reply.Bytes(bytes, transfer.getString("mime"),
                        mapOf("Content-Disposition" to "attachment"))
                }
            }
        }
    }
}
