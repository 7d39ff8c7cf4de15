package cc.sylatro.app.interact

/** What kind of moment this is. */
enum class IKind(val id: String) {
    NOTICE("notice"),
    QUESTION("question"),
    HTML("html"),
    TEXT("text");

    companion object {
        /**
         * A null, unknown or differently cased id gives null.
         */
        fun of(id: String?): IKind? = values().firstOrNull { it.id == id }
    }
}
