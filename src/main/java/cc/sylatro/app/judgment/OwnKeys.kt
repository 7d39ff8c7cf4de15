package cc.sylatro.app.judgment

import android.content.Context
import cc.sylatro.app.R

/**
 * The owner's own keys for the model providers behind Jev and Clef. When the team's shared
 * allowance is used up ([FALLBACK_REASONS]), [Jev.ask] asks once more with the owner's key for
 * that route. Kept in private preferences; never shown back in full, only as a [hint].
 */
class OwnKeys(context: Context) {

    /** One input of a provider's key: its label, whether it is hidden, and its shape. */
    class Field(val hint: Int, val secret: Boolean, val pattern: Regex)

    /** A model provider the owner can store a key for. */
    class Provider(val id: String, val label: Int, val summary: Int, val fields: List<Field>)

    private val prefs = context.getSharedPreferences("own_keys", Context.MODE_PRIVATE)

    /** Is a key stored for provider [id]? */
    fun has(id: String): Boolean = secret(id) != null

    /** The last four characters of the stored key, for display; null when none is stored. */
    fun hint(id: String): String? = secret(id)?.let { "…" + it.takeLast(4) }

    /** Stores [secret] (as [secretOf] builds it) for provider [id]. */
    fun set(id: String, secret: String) {
        prefs.edit().putString(id, secret).commit()
    }

    /** Removes the key of provider [id]. */
    fun clear(id: String) {
        prefs.edit().remove(id).commit()
    }

    /**
     * The own-key header value for a route name ("jev" or "clef"): "provider=secret" for the
     * first provider of that route with a stored key, or null when there is none.
     */
    fun headerFor(route: String): String? = ROUTE_PROVIDERS[route].orEmpty()
        .firstNotNullOfOrNull { id -> secret(id)?.let { "$id=$it" } }

    private fun secret(id: String): String? = prefs.getString(id, null)?.takeIf { it.isNotEmpty() }

    companion object {
        private val API_KEY = Regex("[A-Za-z0-9_\\-.]{16,400}")

        /** The providers, in the order the settings screen lists them. */
        val PROVIDERS = listOf(
            Provider("typesafe", R.string.own_key_typesafe, R.string.own_key_typesafe_desc,
                listOf(Field(R.string.own_key_api_key, true, API_KEY))),
            Provider("openrouter", R.string.own_key_openrouter, R.string.own_key_openrouter_desc,
                listOf(Field(R.string.own_key_api_key, true, Regex("sk-or-[A-Za-z0-9_\\-.]{16,400}")))),
            Provider("cloudflare", R.string.own_key_cloudflare, R.string.own_key_cloudflare_desc,
                listOf(Field(R.string.own_key_cf_account, false, Regex("[0-9a-fA-F]{32}")),
                    Field(R.string.own_key_cf_token, true, Regex("[A-Za-z0-9_\\-]{20,400}")))),
        )

        /** Team failures after which an own key is tried: the shared allowance is used up. */
        val FALLBACK_REASONS = setOf("spend_cap", "clef_quota")

        /** Which providers serve each route, preferred first. */
        private val ROUTE_PROVIDERS = mapOf(
            "jev" to listOf("typesafe", "openrouter"),
            "clef" to listOf("cloudflare", "openrouter"),
        )

        /** The route name of a backend path: "clef" for [Jev.CLEF_ROUTE], otherwise "jev". */
        fun routeName(route: String): String = if (route == Jev.CLEF_ROUTE) "clef" else "jev"

        /**
         * The stored form of what the owner entered, one value per field: the trimmed values
         * joined by ':', or null when any of them doesn't have its field's shape.
         */
        fun secretOf(p: Provider, entered: List<String>): String? {
            if (entered.size < p.fields.size) return null
            val values = p.fields.indices.map { entered[it].trim() }
            if (p.fields.indices.any { !p.fields[it].pattern.matches(values[it]) }) return null
            return values.joinToString(":")
        }
    }
}
