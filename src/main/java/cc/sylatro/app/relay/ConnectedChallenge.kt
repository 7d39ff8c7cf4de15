package cc.sylatro.app.relay

import org.json.JSONObject

// POSTs the store's challenge proof to /challenge and returns the relay's reply.
internal class ConnectedChallenge(private val client: RelayClient) {
    suspend fun run(): JSONObject {
        // No error handling here, so any exception from post reaches the caller.
        return client.post("/challenge", client.store.challengeProof())
    }
}
