/*
 * Sends a JSON body to a path, optionally with basic auth, and returns JSON.
 */
package cc.sylatro.app.lan

import org.json.JSONException
import org.json.JSONObject

fun interface LanTransport { @Throws(JSONException::class) fun request(
    path: String,
    body: JSONObject?,
    basicAuth: Boolean,
): JSONObject }
