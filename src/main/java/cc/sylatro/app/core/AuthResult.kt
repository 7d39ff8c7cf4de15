/*
 * Sealed authentication outcome: success with an agent, revocation carrying a reason and agent
 * name, or invalid.
 */
package cc.sylatro.app.core

sealed class AuthResult {
    data class Ok(val agent: Agent) : AuthResult()
    data class Revoked(val reason: String, val agentName: String) : AuthResult()
    object Invalid : AuthResult()
}
