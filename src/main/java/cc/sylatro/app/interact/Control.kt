/*
 * Models the four control kinds on an interactive card and converts each to and from a JSON
 * object. toJson writes id, label and a type tag plus the subclass's own fields, writing absent
 * optional values as JSON null. fromJson reads the same keys back and picks the subclass from the
 * type tag.
 */
package cc.sylatro.app.interact

import org.json.JSONArray
import org.json.JSONObject

/**
 * A control on an interactive card: button, text, choice or link.
 * Every control has an id and a label.
 */
sealed class Control(val id: String, val label: String) {

    class Button(id: String, label: String, val style: String) : Control(id, label)
    class Text(id: String, label: String, val placeholder: String?) : Control(id, label)
    class Choice(id: String, label: String, val options: List<String>) : Control(id, label)

    class Link(
        id: String,
        label: String,
        val target: String?,
        val pkg: String?,
        val shownAs: String,
    ) : Control(id, label)

    /**
     * The type tags written here are the ones fromJson dispatches on; Link stores target under
     * "url" and pkg under "package".
     */
    fun toJson(): JSONObject {
        val o = JSONObject().put("id", id).put("label", label)
        when (this) {
            is Button -> o.put("type", "button").put("style", style)
            is Text -> o.put("type", "text").put("placeholder", placeholder ?: JSONObject.NULL)
            is Choice -> o.put("type", "choice").put("options", JSONArray(options))
            is Link -> o.put("type", "link")
                .put("url", target ?: JSONObject.NULL)
                .put("package", pkg ?: JSONObject.NULL)
                .put("shown_as", shownAs)
        }
        return o
    }

    companion object {
        /** Any type other than button, text or choice is read as a link. */
        fun fromJson(o: JSONObject): Control {
            // getString throws if type, id or label is absent, so those three keys are required.
            val type = o.getString("type")
            val id = o.getString("id")
            val label = o.getString("label")
            // Button style defaults to "normal". A null, missing or empty placeholder, url or
            // package becomes null, so an empty string does not survive a round trip.
            return when (type) {
                "button" -> Button(id, label, o.optString("style", "normal"))
                "text" -> Text(id, label, o.isNull("placeholder").let { if (it) null else o.optString("placeholder").ifEmpty { null } })
                "choice" -> {
                    val a = o.getJSONArray("options")
                    Choice(id, label, List(a.length()) { i -> a.getString(i) })
                }
                else -> Link(
                    id, label,
                    o.isNull("url").let { if (it) null else o.optString("url").ifEmpty { null } },
                    o.isNull("package").let { if (it) null else o.optString("package").ifEmpty { null } },
                    o.optString("shown_as"),
                )
            }
        }
    }
}
