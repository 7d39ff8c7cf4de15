package cc.sylatro.app.core

/** Persistence for the registry blob. */
interface AgentStorage {
    /**
     * Returns null when nothing is stored yet; the registry then starts empty.
     */
    fun load(): String?
    fun save(json: String)
}
