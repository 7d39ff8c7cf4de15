/*
 * Tags feedback by source; of() looks an entry up by id, giving null when none matches.
 */
package cc.sylatro.app.feedback

/** Whose feedback this is. */
enum class Actor(val id: String) {
    AUTO("auto"),
    DEVELOPER("developer"),
    OWNER("owner"),
    TEAM("team"),
    REPORTER("reporter");

    companion object {
        fun of(id: String?) = entries.firstOrNull { it.id == id }
    }
}
