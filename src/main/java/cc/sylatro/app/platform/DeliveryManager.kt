/*
 * Manages owner-approved HTTPS webhook destinations, help alerts that escalate through up to three
 * of them, and event callbacks, all delivered through a per-agent outbox kept in the platform
 * store. `trigger` and `queueCallbacks` only create rows. `tick` runs three passes in order: it
 * moves alerts forward by queuing one outbox entry per contact step, queues callback events, then
 * starts coroutines that deliver due entries. `deliver` sends each entry over a TLS socket pinned
 * to a checked address and either marks the entry accepted or schedules a retry. `ack`, `cancel`,
 * `revoke` and `stopAgent` change row statuses, and the delivery path re-reads those statuses
 * before connecting and again before writing the request.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.toHex
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.outbound.Outbound
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agent-owned rows (alerts, outbox entries) are stored under the agent id, while destinations are
 * stored under the fixed "owner" scope, so every agent looks up the same destination rows.
 */
internal class DeliveryManager(private val runtime: AgentPlatform) {
    /**
     * Holds the raw socket of each in-flight delivery, keyed by outbox entry id, so `stopAgent`
     * can close a connection that is already open; `deliver` removes the entry when it finishes.
     */
    private val sockets = ConcurrentHashMap<String, Socket>()
    /**
     * Holds the ids of outbox entries that currently have a delivery coroutine, so a later `tick`
     * does not start a second send of the same entry.
     */
    private val sending = ConcurrentHashMap.newKeySet<String>()

    /**
     * A port of -1 means the URL gave no port, so only an implicit port or an explicit 443 passes;
     * the stored row gets a fresh random `secret` that `postPinned` later uses to sign requests.
     */
    fun destination(name: String, url: String, allowPrivate: Boolean): JSONObject {
        val parsed = URI(url)
        if (name.isBlank() || name.length > 80 || parsed.scheme != "https" || parsed.host.isNullOrBlank()) {
            throw ApiError(422, "invalid_destination", "Use a named HTTPS destination on port 443, without credentials or fragments")
        }
        if (parsed.userInfo != null || parsed.fragment != null || parsed.port !in listOf(-1, 443)) {
            throw ApiError(422, "invalid_destination", "Use a named HTTPS destination on port 443, without credentials or fragments")
        }
        if (runtime.store.list("owner", "destination").size >= 10) {
            throw ApiError(429, "destination_limit", "At most ten destinations")
        }
        return runtime.store.save("owner", "destination", JSONObject().put("name", name).put("url", url)
            .put("allow_private", allowPrivate).put("secret", random()).put("enabled", true))
    }

    /**
     * Rejects an empty list or one with more than three ids, and also any id that does not resolve
     * to an enabled destination row.
     */
    fun validateDestinations(ids: List<String>) {
        if (ids.isEmpty() || ids.size > 3) throw ApiError(422, "invalid_destination", "Choose one to three approved destinations")
        ids.forEach { id ->
            val destination = runtime.store.require(id, "owner", "destination")
            if (!destination.optBoolean("enabled")) {
                throw ApiError(403, "destination_disabled", "Destination was disabled by the owner")
            }
        }
    }

    /**
     * Disables the destination first, then marks the outbox rows that reference it as cancelled
     * for every agent, looking at no more than 1000 outbox rows.
     */
    fun revoke(id: String) {
        runtime.store.save("owner", "destination", runtime.store.require(id, "owner", "destination").put("enabled", false))
        runtime.store.list(kind = "outbox", limit = 1000).filter { it.optString("destination_id") == id }.forEach {
            runtime.store.save(it.getString("agent_id"), "outbox", it.put("status", "cancelled"))
        }
    }

    /**
     * An agent may have only one active alert (queued, delivered or escalated) created within the
     * last ten minutes. Another call inside that window returns the existing alert and ignores the
     * new text and destinations. A new alert starts at contact index 0 with `next_at` five seconds
     * ahead, so `tick` sends nothing earlier than that.
     */
    fun trigger(agent: String, args: JSONObject): JSONObject {
        args.only("destinations", "text")
        runtime.authorize(agent, "alerts")
        val destinations = args.strings("destinations", 3)
        validateDestinations(destinations)
        val now = System.currentTimeMillis()
        runtime.store.list(agent, "alert").firstOrNull {
            it.optString("status") in listOf("queued", "delivered", "escalated") && now - it.optLong("created_at") < 10 * 60_000
        }?.let {
            return publicView(it)
        }
        val saved = runtime.store.save(agent, "alert", JSONObject().put("status", "queued").put("destinations", JSONArray(destinations))
            .put("text", args.text("text", 1024)).put("ack_secret", random()).put("next_contact", 0).put("next_at", now + 5_000))
        runtime.store.emit(agent, "alert.queued", saved.getString("id"))
        runtime.changed()
        return publicView(saved)
    }

    /**
     * Cancels the alert whatever its current status, and also cancels its outbox entries that are
     * still queued. Entries that have already been accepted are left unchanged.
     */
    fun cancel(agent: String, id: String): JSONObject {
        val alert = runtime.store.require(id, agent, "alert").put("status", "cancelled")
        runtime.store.save(agent, "alert", alert)
        runtime.store.list(agent, "outbox", 1000).filter { it.optString("alert_id") == id && it.optString("status") == "queued" }
            .forEach { runtime.store.save(agent, "outbox", it.put("status", "cancelled")) }
        runtime.store.emit(agent, "alert.cancelled", id)
        return publicView(alert)
    }

    fun list(agent: String): JSONObject {
        return JSONObject().put("alerts", JSONArray(runtime.store.list(agent, "alert").map(::publicView)))
    }

    /**
     * The expected token is the same HMAC that `tick` places in the payload as `ack_credential`,
     * computed from the alert's `ack_secret` and the recipient's destination id. It is compared in
     * constant time with `MessageDigest.isEqual`. If the alert is already acknowledged, the call
     * returns it unchanged, so repeating an ack is harmless.
     */
    fun ack(id: String, destinationId: String, token: String): JSONObject {
        val alert = runtime.store.find(id, kind = "alert") ?: throw ApiError(404, "alert_not_found", "Unknown alert")
        if (destinationId !in alert.strings("destinations")) throw ApiError(401, "unauthorized", "Invalid recipient")
        val expected = hmac(alert.getString("ack_secret"), destinationId).toByteArray()
        if (!MessageDigest.isEqual(expected, token.toByteArray())) {
            throw ApiError(401, "unauthorized", "Invalid recipient credential")
        }
        if (alert.optString("status") == "acknowledged") return publicView(alert)
        if (alert.optString("status") in listOf("cancelled", "expired")) {
            throw ApiError(409, "alert_closed", "Alert is no longer active")
        }
        val destination = runtime.store.require(destinationId, "owner", "destination")
        if (!destination.optBoolean("enabled")) {
            throw ApiError(403, "destination_disabled", "Recipient was revoked")
        }
        val updated = alert.put("status", "acknowledged")
            .put("acknowledged_by", destination.getString("name"))
            .put("acknowledged_at", System.currentTimeMillis())
        val saved = runtime.store.save(alert.getString("agent_id"), "alert", updated)
        // Once an alert is acknowledged, any contacts still waiting in the outbox are dropped, so
        // destinations further down the escalation order are not reached.
        runtime.store.list(alert.getString("agent_id"), "outbox", 1000)
            .filter { it.optString("alert_id") == id && it.optString("status") == "queued" }
            .forEach { runtime.store.save(it.getString("agent_id"), "outbox", it.put("status", "cancelled")) }
        runtime.store.emit(alert.getString("agent_id"), "alert.acknowledged", id)
        runtime.changed()
        return publicView(saved)
    }

    /**
     * The cursor starts at the store's latest cursor, so only events recorded after subscribing
     * are forwarded.
     */
    fun subscribe(agent: String, destinationId: String) {
        validateDestinations(listOf(destinationId))
        runtime.store.setting("callback:$agent", destinationId, true)
        runtime.store.setting("callback_cursor:$agent", runtime.store.latestCursor().toString(), true)
    }

    /**
     * Any socket already open for a queued entry is closed, which ends a send that is in progress;
     * the active alerts are then closed through `cancel`.
     */
    fun stopAgent(agent: String) {
        runtime.store.list(agent, "outbox", 1000).filter { it.optString("status") == "queued" }.forEach {
            runtime.store.save(agent, "outbox", it.put("status", "cancelled"))
            runCatching { sockets.remove(it.getString("id"))?.close() }
        }
        runtime.store.list(agent, "alert").filter {
            it.optString("status") in setOf("queued", "delivered", "escalated")
        }.forEach { cancel(agent, it.getString("id")) }
    }

    fun tick() {
        val now = System.currentTimeMillis()
        // Each active alert is cancelled if the agent lost its "alerts" grant or the capability is
        // off, and expires ten minutes after `created_at`. Otherwise the alert waits until
        // `next_at` and queues one contact. Example for an alert created at T with three
        // destinations: at T+5s destination 0 is queued and `next_at` becomes T+30s; at T+30s
        // destination 1 is queued, the status becomes "escalated" and `next_at` becomes T+90s; at
        // T+90s destination 2 is queued, after which `index` reaches the list size.
        runtime.store.list(kind = "alert").filter { it.optString("status") in setOf("queued", "delivered", "escalated") }.forEach { alert ->
            val agentId = alert.getString("agent_id")
            val id = alert.getString("id")
            if (!runtime.hasGrant(agentId, "alerts") || !Capabilities.enabled(runtime.app, "alerts")) {
                cancel(agentId, id)
                return@forEach
            }
            if (now - alert.getLong("created_at") > 10 * 60_000) {
                runtime.store.save(agentId, "alert", alert.put("status", "expired"))
                runtime.store.emit(agentId, "alert.expired", id)
                return@forEach
            }
            val destinations = alert.strings("destinations")
            val index = alert.optInt("next_contact")
            // The check returns here once all destinations have been contacted or the next contact
            // time has not yet arrived.
            if (index >= destinations.size || now < alert.optLong("next_at")) return@forEach
            val destination = destinations[index]
            val payload = JSONObject().put("type", "help.requested").put("alert_id", id)
                .put("device_id", runtime.store.deviceId).put("text", alert.getString("text"))
                .put("created_at", alert.getLong("created_at")).put("recipient_id", destination)
                .put("ack_path", "/v2/alerts/$id/ack")
                .put("ack_credential", hmac(alert.getString("ack_secret"), destination))
            val queued = enqueue(agentId, destination, payload, id)
            // When the outbox is full, `next_contact` stays the same, so the same destination is
            // tried again on the next tick.
            if (queued) {
                // The alert is read again before saving, so an ack or cancel that arrived while
                // the contact was being queued is not overwritten with an active status.
                val current = runtime.store.require(id, agentId, "alert")
                if (current.optString("status") in setOf("queued", "delivered", "escalated")) {
                    runtime.store.save(agentId, "alert", current.put("next_contact", index + 1)
                        .put("status", if (index == 0) "queued" else "escalated")
                        .put("next_at", current.getLong("created_at") + if (index == 0) 30_000 else 90_000))
                }
            }
        }
        // Callbacks are queued only for agents that have a callback destination and the
        // "events.read" grant, and only while the "events.read" capability is enabled.
        runtime.app.policy.agents().forEach {
            val destination = runtime.store.setting("callback:${it.id}")
            if (destination.isNotEmpty() && runtime.hasGrant(it.id, "events.read")
                && Capabilities.enabled(runtime.app, "events.read")) queueCallbacks(it.id, destination)
        }
        // At most four due entries are started per tick, taken from the first 1000 outbox rows
        // that are listed.
        runtime.store.list(kind = "outbox", limit = 1000).filter {
            it.optString("status") == "queued" && it.optLong("next_at") <= now
        }.take(4).forEach {
            val entryId = it.getString("id")
            // `add` returns false while an earlier coroutine is still delivering the entry, and
            // the `finally` block frees the id even when `deliver` throws.
            if (sending.add(entryId)) {
                runtime.scope.launch {
                    try {
                        deliver(it)
                    } finally {
                        sending.remove(entryId)
                    }
                }
            }
        }
    }

    /**
     * The cursor moves only past events that were actually queued. If the outbox fills up partway
     * through a page, the loop stops, and the remaining events are fetched again from the saved
     * cursor on the next tick.
     */
    internal fun queueCallbacks(agent: String, destination: String) {
        var cursor = runtime.store.setting("callback_cursor:$agent", "0").toLongOrNull() ?: 0L
        val page = runtime.applicationEvents.events(agent, cursor)
        val events = page.getJSONArray("events")
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            // A gap reported by the page is marked on its first event, so the receiver learns that
            // earlier events were skipped.
            if (index == 0 && page.optBoolean("gap")) event.put("gap", true)
            if (!enqueue(agent, destination, event, "")) break
            cursor = event.getLong("cursor")
        }
        // When a page has no events, the cursor jumps to the page's cursor. If the page reports a
        // gap, a separate "events.gap" notice is queued, and the cursor advances only if that
        // notice was queued.
        if (events.length() == 0) {
            if (page.optBoolean("gap")) {
                val notice = JSONObject().put("type", "events.gap").put("gap", true)
                    .put("cursor", page.getLong("cursor"))
                if (enqueue(agent, destination, notice, "")) cursor = page.getLong("cursor")
            } else {
                cursor = page.getLong("cursor")
            }
        }
        runtime.store.setting("callback_cursor:$agent", cursor.toString(), true)
    }

    /**
     * Returns false, and stores nothing, when the agent already has 100 queued entries among the
     * first 1000 outbox rows listed; callers use this result as a backpressure signal. New entries
     * are due immediately.
     */
    private fun enqueue(agentId: String, destinationId: String, payload: JSONObject, alertId: String): Boolean {
        // At most 100 queued entries per agent.
        if (runtime.store.list(agentId, "outbox", 1000).count { it.optString("status") == "queued" } >= 100) return false
        runtime.store.save(agentId, "outbox", JSONObject().put("destination_id", destinationId)
            .put("payload", payload).put("alert_id", alertId).put("status", "queued")
            .put("attempts", 0).put("next_at", System.currentTimeMillis()))
        return true
    }

    /**
     * `attempts` counts this try as well. The entry passed in is the snapshot taken by `tick`, so
     * current statuses are read again from the store.
     */
    private fun deliver(entry: JSONObject) {
        val agentId = entry.getString("agent_id")
        val id = entry.getString("id")
        val attempts = entry.optInt("attempts") + 1
        try {
            val destination = runtime.store.require(entry.getString("destination_id"), "owner", "destination")
            if (!destination.optBoolean("enabled")) {
                throw ApiError(403, "destination_disabled", "Destination disabled")
            }
            val alertId = entry.optString("alert_id")
            if (alertId.isNotEmpty()) {
                val alert = runtime.store.require(entry.getString("alert_id"), agentId, "alert")
                // An alert contact whose alert was acknowledged, cancelled or expired after it was
                // queued is dropped instead of being sent.
                if (alert.optString("status") in setOf("acknowledged", "cancelled", "expired")) {
                    runtime.store.save(agentId, "outbox", entry.put("status", "cancelled")); return
                }
            }
            if (!runtime.applicationEvents.visible(agentId, entry.getJSONObject("payload"))) {
                runtime.store.save(agentId, "outbox", entry.put("status", "cancelled"))
                return
            }
            // The row id doubles as the delivery event id.
            val payload = PlatformStore.copy(entry.getJSONObject("payload")).put("event_id", id)
            val url = destination.getString("url")
            val actor = Outbound.Actor.agent(
                agentId,
                runtime.app.agents[agentId]?.name ?: agentId,
            )
            val hint = Outbound.Hint(
                "Webhook destination " + destination.optString("name"),
                "Deliver an alert or callback to an owner-approved destination",
                listOf("alert_text"),
            )
            Outbound.check(url, "POST", "https")
            val meter = Outbound.Meter()
            val started = System.currentTimeMillis()
            var failure: String? = null
            // The meter and `failure` are filled in before `postPinned` runs, so the `finally`
            // block records the attempt whether it succeeds or throws. A status of 0 is recorded
            // when the attempt failed before any response status was read.
            val status = try {
                meter.sent = payload.toString().toByteArray(Charsets.UTF_8)
                meter.sentType = "application/json"
                meter.headers["Content-Type"] = "application/json"
                meter.headers["Idempotency-Key"] = id
                meter.headers["X-Sylatro-Signature"] = "hmac"
                postPinned(destination, payload.toString(), id, agentId).also { meter.status = it }
            } catch (error: Throwable) {
                failure = error.javaClass.simpleName + (error.message?.let { ": $it" } ?: "")
                throw error
            } finally {
                Outbound.record(
                    url, "POST", "https", meter.headers, meter.sent,
                    meter.sent?.size?.toLong() ?: meter.sentBytes, meter.sentType,
                    if (failure != null && meter.status == 0) 0 else meter.status,
                    meter.receivedBytes, meter.received, meter.receivedType, failure, started,
                    actor = actor, hint = hint,
                )
            }
            // A response outside 2xx counts as a failed attempt and reaches the retry path below
            // with the error code "delivery_failed".
            if (status !in 200..299) {
                throw ApiError(503, "delivery_failed", "Recipient returned $status")
            }
            runtime.store.save(agentId, "outbox", entry.put("status", "accepted")
                .put("attempts", attempts).put("accepted_at", System.currentTimeMillis()))
            if (entry.optString("alert_id").isNotEmpty()) {
                val alert = runtime.store.require(entry.getString("alert_id"), agentId, "alert")
                // Only a "queued" alert becomes "delivered"; an alert that is already "escalated"
                // keeps that status.
                if (alert.optString("status") == "queued") {
                    runtime.store.save(agentId, "alert", alert.put("status", "delivered"))
                }
            }
        } catch (error: Exception) {
            // If the row was cancelled while this attempt was running (for example by `stopAgent`
            // closing the socket), the row is left cancelled and no retry is scheduled.
            if (runtime.store.find(id, agentId)?.optString("status") == "cancelled") return
            // The retry wait grows with the number of attempts: the first failure waits 2 s, the
            // second 10 s, the third 30 s, and the fourth and fifth wait 5 minutes each. The sixth
            // failure marks the entry "failed", and `tick` no longer picks it up.
            val wait = when (attempts) {
                1 -> 2_000L
                2 -> 10_000L
                3 -> 30_000L
                else -> 5 * 60_000L
            }
            runtime.store.save(agentId, "outbox", entry.put("attempts", attempts)
                .put("status", if (attempts >= 6) "failed" else "queued")
                .put("next_at", System.currentTimeMillis() + wait)
                .put("error", if (error is ApiError) error.code else "transport_failed"))
        } finally {
            // The socket entry is removed on every path, including early returns, so `sockets`
            // does not keep connections that have finished.
            sockets.remove(id)?.let { runCatching { it.close() } }
        }
    }

    /**
     * Every resolved address is checked, but the connection goes to one chosen IP rather than
     * resolving the name again. Without `allow_private`, a single non-public address rejects the
     * whole destination. With `allow_private`, the first address that is either public or private
     * is used. Returns the HTTP status code taken from the response's first line.
     */
    private fun postPinned(destination: JSONObject, body: String, eventId: String, agentId: String): Int {
        val endpoint = URI(destination.getString("url"))
        val host = endpoint.host
        val addresses = InetAddress.getAllByName(host)
        val address = addresses.firstOrNull { publicAddress(it) || destination.optBoolean("allow_private") && privateAddress(it) }
            ?: throw ApiError(403, "destination_address_blocked", "Destination is not a permitted public address")
        if (!destination.optBoolean("allow_private") && addresses.any { !publicAddress(it) }) {
            throw ApiError(403, "destination_address_blocked", "Mixed public/private destination addresses")
        }
        val raw = Socket()
        // The socket is registered before connecting, so `stopAgent` can close it during the
        // connect or handshake.
        sockets[eventId] = raw
        // This pre-connect check ends the attempt with a 409 if the payload is no longer visible
        // to the agent, the listener setting is off, or the row is no longer queued.
        if (!runtime.applicationEvents.visible(agentId, runtime.store.require(eventId, agentId).getJSONObject("payload"))
            || !runtime.app.settings.listenerEnabled
            || runtime.store.find(eventId, agentId)?.optString("status") != "queued"
        ) {
            raw.close(); throw ApiError(409, "delivery_cancelled", "Delivery was cancelled")
        }
        // Connecting and reading each have a 5-second limit.
        raw.connect(InetSocketAddress(address, 443), 5_000)
        raw.soTimeout = 5_000
        val tls = try {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // The TLS layer wraps the already-connected raw socket, using `host` as the peer name,
            // and closes the raw socket when the TLS socket is closed.
            factory.createSocket(raw, host, 443, true) as SSLSocket
        } catch (error: Exception) {
            raw.close()
            throw error
        }
        return tls.use { socket ->
            socket.sslParameters = socket.sslParameters.apply {
                // Because the connection goes to an IP address, certificate checking against
                // `host` is what ties the connection to the destination's name.
                endpointIdentificationAlgorithm = "HTTPS"
                // SNI is sent only for names. Dotted IPv4 and bracketed IPv6 literals are skipped
                // because SNI carries host names only.
                if (!host.matches(Regex("[0-9.]+")) && !host.startsWith("[")) serverNames = listOf(SNIHostName(host))
            }
            socket.startHandshake()
            val bytes = body.toByteArray(Charsets.UTF_8)
            val timestamp = System.currentTimeMillis().toString()
            val nonce = UUID.randomUUID().toString()
            // The signature covers timestamp, nonce, event id and body joined with dots, using the
            // destination's secret, so a receiver that knows the secret can check all four values.
            val signature = hmac(destination.getString("secret"), "$timestamp.$nonce.$eventId.$body")
            // An empty path becomes "/", and the raw query is appended after "?" when one is
            // present.
            val path = (endpoint.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + endpoint.rawQuery?.let { "?$it" }.orEmpty()
            val request = "POST $path HTTP/1.1\r\nHost: $host\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\nIdempotency-Key: $eventId\r\n" +
                "X-Sylatro-Timestamp: $timestamp\r\nX-Sylatro-Nonce: $nonce\r\n" +
                "X-Sylatro-Event: $eventId\r\nX-Sylatro-Signature: $signature\r\n\r\n"
            // Re-check right before sending: the delivery may have been cancelled during the handshake.
            if (!runtime.applicationEvents.visible(agentId, runtime.store.require(eventId, agentId).getJSONObject("payload"))
                || !runtime.app.settings.listenerEnabled
                || !runtime.store.require(destination.getString("id"), "owner", "destination").optBoolean("enabled")
                || runtime.store.find(eventId, agentId)?.optString("status") != "queued"
            ) {
                throw ApiError(409, "delivery_cancelled", "Delivery was cancelled")
            }
            socket.outputStream.write(request.toByteArray(Charsets.US_ASCII))
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
            // Reads at most 1024 bytes, up to the first newline, one byte at a time. Only the
            // status line is read, and the rest of the response is ignored.
            val statusLine = buildString {
                val input = socket.inputStream
                while (length < 1024) {
                    val next = input.read()
                    if (next < 0 || next == '\n'.code) break
                    append(next.toChar())
                }
            }
            // For example, "HTTP/1.1 204 No Content\r" splits on spaces to give "204" as the
            // second field, so the result is 204. A line without a numeric second field throws a
            // 503.
            statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw ApiError(503, "delivery_failed", "Invalid recipient response")
        }
    }

    /**
     * The secret used to create ack credentials and the alert text are removed before an alert is
     * returned to callers.
     */
    private fun publicView(alert: JSONObject): JSONObject =
        PlatformStore.copy(alert).also { it.remove("ack_secret"); it.remove("text") }

    companion object {
        /**
         * Produces 32 bytes from `SecureRandom` encoded with `toHex`; this is used for destination
         * secrets and alert ack secrets.
         */
        private fun random(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.toHex()

        /**
         * HMAC-SHA256 keyed with the UTF-8 bytes of `secret` and returned as hex; both ack
         * credentials and request signatures use it.
         */
        fun hmac(secret: String, text: String): String {
            val key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
            return Mac.getInstance("HmacSHA256").apply { init(key) }
                .doFinal(text.toByteArray()).toHex()
        }

        /**
         * Rejects the JDK's loopback, link-local, site-local, wildcard and multicast addresses.
         * For IPv4 it also rejects 0/8, 10/8, 127/8, everything from 224 upward, 100.64/10,
         * 172.16/12, 169.254/16, 192.168/16, 192.0.0/24, 192.0.2/24, 198.18/15, 198.51.100/24 and
         * 203.0.113/24.
         */
        fun publicAddress(address: InetAddress): Boolean {
            if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress ||
                address.isAnyLocalAddress || address.isMulticastAddress
            ) return false
            val bytes = address.address
            if (bytes.size == 4) {
                val first = bytes[0].toInt() and 255
                val second = bytes[1].toInt() and 255
                val third = bytes[2].toInt() and 255
                return first !in setOf(0, 10, 127) && first < 224 && !(first == 100 && second in 64..127) &&
                    !(first == 172 && second in 16..31) &&
                    !(first == 169 && second == 254) &&
                    !(first == 192 && (second == 168 || (second == 0 && third in setOf(0, 2)))) &&
                    !(first == 198 && (second in 18..19 || second == 51 && third == 100)) &&
                    !(first == 203 && second == 0 && third == 113)
            }
            // For IPv6, masking the first byte with 254 and comparing with 252 rejects fc00::/7.
            // An address whose first 12 bytes are all zero, such as :: or an IPv4-compatible form,
            // is also not public.
            return bytes[0].toInt() and 254 != 252 && !bytes.take(12).all { it == 0.toByte() }
        }

        /**
         * Counts as private only if it is site-local, in 100.64/10, or an IPv6 address in
         * fc00::/7. Loopback, link-local, wildcard and multicast addresses are never counted, so
         * `allow_private` still cannot reach them.
         */
        fun privateAddress(address: InetAddress): Boolean =
            !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isAnyLocalAddress &&
                !address.isMulticastAddress && (address.isSiteLocalAddress || address.address.let {
                    it.size == 4 && (it[0].toInt() and 255) == 100 &&
                        (it[1].toInt() and 255) in 64..127 ||
                        it.size == 16 && (it[0].toInt() and 254) == 252
                })
    }
}
