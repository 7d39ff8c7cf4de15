/*
 * Holds one validated LAN camera record and derives RTSP stream URLs and JSON forms from it. Every
 * instance passes the init checks, including those rebuilt by fromJson, verified and assessed, so
 * bad stored or updated data throws IllegalArgumentException. The json and fromJson methods
 * round-trip the same keys, while publicJson omits the credentials.
 */
package cc.sylatro.app.lancamera

import android.net.Uri
import org.json.JSONObject

/**
 * A camera on the private local network with its stream credentials.
 * [publicJson] leaves the credentials out; [json] includes them for storage.
 */
class LanCamera(
  val id: String,
  val name: String,
  val host: String,
  val username: String,
  val password: String,
  val model: String? = null,
  val firmware: String? = null,
  val relativePtz: Boolean? = null,
  val verifiedAt: Long? = null,
  val capabilityReport: JSONObject? = null,
  val talkPassword: String = "",
) {
  init {
    // The id must be "lan:" plus 1 to 60 letters, digits or hyphens, such as "lan:porch-1".
    require(id.matches(Regex("lan:[a-zA-Z0-9-]{1,60}")))
    require(name.isNotBlank() && name.length <= 60)
    require(localHost(host)) { "Enter a private local IPv4 address, such as 192.168.1.85." }
    require(talkPassword.length <= 256)
    require(username.isNotBlank() && username.length <= 64 && password.isNotEmpty() && password.length <= 128)
  }

  /**
   * Encoding keeps a password like "p@ss" from breaking the authority part, since it becomes
   * "p%40ss". Port 554 is fixed, main selects stream1, and the default is stream2.
   */
  fun rtsp(main: Boolean = false): Uri = Uri.parse("rtsp://${Uri.encode(username)}:${Uri.encode(password)}@$host:554/stream${if (main) 1 else 2}")

  internal fun json(): JSONObject = publicJson()
    .put("username", username)
    .put("password", password)
    .put("talk_password", talkPassword)

  /**
   * A missing ptz_query_succeeded key reads as null, which is not false, so it counts as a
   * successful query. The existing capability report is kept.
   */
  fun verified(info: Onvif.Info) = LanCamera(
    id = id,
    name = name,
    host = host,
    username = username,
    password = password,
    model = info.model,
    firmware = info.firmware,
    // A failed PTZ query leaves relative PTZ support unknown.
    relativePtz = (info.inventory.opt("ptz_query_succeeded") != false).let { succeeded -> if (succeeded) info.ptz else null },
    verifiedAt = System.currentTimeMillis(),
    capabilityReport = capabilityReport,
    talkPassword = talkPassword,
  )

  /**
   * Arguments are positional, so they must follow constructor order. The report and talk password
   * are replaced, and the talk password defaults to the current one.
   */
  fun assessed(report: JSONObject, cloudPassword: String = talkPassword) = LanCamera(
    id, name, host, username, password, model, firmware, relativePtz, verifiedAt, report, cloudPassword,
  )

  /**
   * Without a report, capabilities holds a not_checked placeholder.
   */
  fun publicJson(): JSONObject = JSONObject()
    .put("credentials_configured", username.isNotBlank() && password.isNotEmpty())
    .put("id", id)
    .put("name", name)
    .put("host", host)
    .put("model", model ?: JSONObject.NULL)
    .put("firmware", firmware ?: JSONObject.NULL)
    .put("capabilities", capabilityReport ?: JSONObject()
      .put("state", "not_checked")
      .put("probe_path", "/v1/lan-cameras/probe"))
    .put("talk_credentials_configured", talkPassword.isNotEmpty())
    .put("relative_ptz", relativePtz ?: JSONObject.NULL)
    .put("verified_at", verifiedAt ?: JSONObject.NULL)

  override fun toString(): String = "LanCamera($id)"

  companion object {
    /** True for a dotted private IPv4 address (10/8, 172.16/12, 192.168/16) whose last octet is 1..254. */
    fun localHost(host: String): Boolean {
      // The pattern rejects empty parts, signs and leading zeros such as "01", and allows at most
      // three digits, so toInt cannot fail.
      val parts = host.split('.'); if (parts.size != 4 || parts.any { !it.matches(Regex("0|[1-9][0-9]{0,2}")) }) return false
      val octets = parts.map { it.toInt() }; if (octets.any { it !in 0..255 } || octets[3] !in 1..254) return false
      return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 && octets[1] == 168)
    }

    /**
     * getString throws on missing required keys. Empty model or firmware strings become null, and
     * an absent talk_password becomes an empty string.
     */
    fun fromJson(o: JSONObject): LanCamera = LanCamera(
        o.getString("id"), o.getString("name"), o.getString("host"), o.getString("username"), o.getString("password"),
        o.optString("model").takeUnless { o.isNull("model") || it.isEmpty() },
        o.optString("firmware").takeUnless { o.isNull("firmware") || it.isEmpty() },
        if (o.isNull("relative_ptz")) null else o.optBoolean("relative_ptz"),
        if (o.isNull("verified_at")) null else o.optLong("verified_at"),
        o.optJSONObject("capabilities"), o.optString("talk_password"),
      )
  }
}
