package cc.sylatro.app

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The pairing window: the owner opens it for one agent and its key, and the agent fetches the
 * key once with the 6-digit code shown on the phone. One window is open at a time; opening a new
 * one replaces the old.
 */
class Pairing {

    /** One open window. [code] is 6 digits; [redeemed] is set once the key was fetched. */
    data class Window(
        val agentId: String,
        val agentName: String,
        val key: String,
        val code: String,
        val expiresAt: Long,
        @Volatile var redeemed: Boolean = false,
    )

    private val random = SecureRandom()
    private var misses = 0

    /** The current window, null when none was opened or it was closed. */
    @Volatile var window: Window? = null
        private set

    /** Opens a fresh window (a new code) for [agentId], replacing any open one. */
    @Synchronized
    fun open(agentId: String, agentName: String, key: String): Window {
        val code = "%06d".format(random.nextInt(1_000_000))
        misses = 0
        return Window(agentId, agentName, key, code, System.currentTimeMillis() + TTL_MS).also { window = it }
    }

    @Synchronized
    fun close() { window = null }

    /** True while a window is open: not expired and not yet redeemed. */
    fun isOpen(): Boolean {
        val w = window ?: return false
        return !w.redeemed && System.currentTimeMillis() <= w.expiresAt
    }

    /**
     * The window if [code] matches the open one; it is then marked redeemed. Null otherwise; after
     * [MAX_MISSES] wrong codes the window is closed, so a code cannot be guessed.
     */
    @Synchronized
    fun redeem(code: String): Window? {
        if (!isOpen()) return null
        val w = window ?: return null
        val given = code.filter { it.isDigit() }
        if (!MessageDigest.isEqual(given.toByteArray(), w.code.toByteArray())) {
            if (++misses >= MAX_MISSES) window = null
            return null
        }
        w.redeemed = true
        return w
    }

    companion object {
        /** How long a code stays valid. */
        const val TTL_MS = 5 * 60 * 1000L
        /** Wrong codes allowed before the window closes. */
        const val MAX_MISSES = 5
    }
}
