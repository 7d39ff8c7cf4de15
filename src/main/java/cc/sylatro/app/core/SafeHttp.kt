package cc.sylatro.app.core

import cc.sylatro.app.lan.LanRules
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.outbound.Outbound
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.SocketFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Shared HTTP primitive.
 *
 * Rules enforced here:
 *  - every address is resolved and EVERY address is policy-checked (answers can
 *    mix public and private, and [java.net.Socket.connect] takes the first);
 *  - the socket IP is permanently the validated IP - hostname verification and
 *    TLS SNI still use the requested host, so this is not a DNS-rebinding hole;
 *  - one wall-clock deadline covers ALL phases, enforced by a watchdog that
 *    closes the socket, because [java.net.Socket.setSoTimeout] arms a fresh
 *    window on every read and would otherwise let a trickling server hold a
 *    caller forever;
 *  - only identity encoding is requested (no gzip/deflate decoder exists here).
 */
object SafeHttp {

    /** Address class an allowlist entry or a fixed operation may reach. */
    enum class Policy { PUBLIC, TAILNET, LOCAL_CAMERA, LOCAL_DEVICE }

    class Failure(val reason: Reason, message: String, cause: Throwable? = null) :
        Exception(message, cause)

    enum class Reason {
        PAUSED, BAD_URL, BLOCKED_ADDRESS, DNS, CONNECT, TLS, TIMEOUT,
        TOO_LARGE, TOO_MANY_REDIRECTS, PROTOCOL,
    }

    class Result(
        val status: Int,
        val headers: Map<String, String>,
        /** Body when buffered; null when it streamed to a file. */
        val bytes: ByteArray?,
        val length: Long,
        val url: String,
    ) {
        /**
         * readHead stores names lowercase, so lookups are lowercased to match.
         */
        fun header(name: String): String? = headers[name.lowercase()]
    }

    /** Injectable so a mixed public/private answer set is testable. */
    @Volatile
    internal var resolverForTests: ((String) -> List<InetAddress>)? = null

    /**
     * Lets loopback addresses through so a test can reach a localhost fixture.
     * The URL rules still apply.
     */
    @Volatile
    internal var allowLoopbackForTests: Boolean = false

    private const val MAX_HEADER_BYTES = 32 * 1024
    const val MAX_REDIRECTS = 3

    /** Whether [a] is permitted by [policy] - the literal-address spec. */
    fun allowed(a: InetAddress, policy: Policy): Boolean {
        // When set, loopback passes under every policy, not only PUBLIC.
        if (allowLoopbackForTests && a.isLoopbackAddress) return true
        return when (policy) {
            Policy.PUBLIC -> isPublic(a)
            Policy.TAILNET -> isTailnet(a)
            Policy.LOCAL_CAMERA -> a is Inet4Address && LanCamera.localHost(a.hostAddress ?: "")
            Policy.LOCAL_DEVICE -> a is Inet4Address && LanRules.ipv4(a.hostAddress ?: "") != null
        }
    }

    /** 100.64.0.0/10 plus the fd7a:115c:a1e0::/48 IPv6 prefix. */
    fun isTailnet(a: InetAddress): Boolean {
        // Kotlin bytes are signed; masking gives 0..255, so 0xC8 reads as 200, not -56.
        val b = a.address.map { it.toInt() and 0xff }
        return when (a) {
            is Inet4Address -> b[0] == 100 && (b[1] and 0xC0) == 64
            is Inet6Address -> b[0] == 0xfd && b[1] == 0x7a && b[2] == 0x11 &&
                b[3] == 0x5c && b[4] == 0xa1 && b[5] == 0xe0
            else -> false
        }
    }

    /**
     * Default-deny: anything that is not a globally routable address is out.
     */
    fun isPublic(a: InetAddress): Boolean {
        if (a.isLoopbackAddress || a.isAnyLocalAddress || a.isLinkLocalAddress ||
            a.isSiteLocalAddress || a.isMulticastAddress
        ) return false
        val b = a.address.map { it.toInt() and 0xff }
        return when (a) {
            is Inet4Address -> publicV4(b)
            is Inet6Address -> publicV6(b)
            else -> false
        }
    }

    private fun publicV4(b: List<Int>): Boolean {
        val (o1, o2, o3) = b
        if (o1 == 0) return false // 0.0.0.0/8
        if (o1 == 10) return false // 10/8
        if (o1 == 127) return false // covered by isLoopback, kept for clarity
        if (o1 == 100 && (o2 and 0xC0) == 64) return false // 100.64.0.0/10 CGNAT
        if (o1 == 169 && o2 == 254) return false // link-local
        // Masking with 0xF0 matches a second octet of 16..31.
        if (o1 == 172 && (o2 and 0xF0) == 16) return false // 172.16/12
        if (o1 == 192 && o2 == 168) return false // 192.168/16
        if (o1 == 192 && o2 == 0 && o3 == 0) return false // 192.0.0/24
        if (o1 == 192 && o2 == 0 && o3 == 2) return false // TEST-NET-1
        // Masking with 0xFE matches a second octet of 18 or 19.
        if (o1 == 198 && (o2 and 0xFE) == 18) return false // 198.18/15 benchmark
        if (o1 == 198 && o2 == 51 && o3 == 100) return false // TEST-NET-2
        if (o1 == 203 && o2 == 0 && o3 == 113) return false // TEST-NET-3
        if (o1 >= 224) return false // multicast + reserved
        return true
    }

    private fun publicV6(b: List<Int>): Boolean {
        val head16 = (b[0] shl 8) or b[1]
        // This also covers fd7a:115c:a1e0::, so a tailnet IPv6 address is never public.
        if ((b[0] and 0xFE) == 0xFC) return false // unique-local fc00::/7
        if (b[0] == 0xFE && (b[1] and 0xC0) == 0x80) return false // link-local fe80::/10
        if (b[0] == 0xFE && (b[1] and 0xC0) == 0xC0) return false // deprecated site-local
        if (b[0] == 0xFF) return false // multicast
        if (b.subList(0, 12).all { it == 0 }) return false // ::/96 (covers ::1)
        // NAT64 addresses are public only if bytes 4..11 are zero and the embedded IPv4 is public.
        if (head16 == 0x0064 && b[2] == 0xFF && b[3] == 0x9B) {
            // 64:ff9b::/96: judge it by the embedded IPv4, not as a routable v6.
            return b.subList(4, 12).all { it == 0 } &&
                publicV4(b.subList(12, 16))
        }
        if (head16 == 0x2002) return publicV4(b.subList(2, 6)) // 6to4
        if (head16 == 0x2001 && b[2] == 0 && b[3] == 0) return false // Teredo
        if (head16 == 0x2001 && b[2] == 0x0D && b[3] == 0xB8) return false // docs 2001:db8
        if (head16 == 0x0100) {
            if (b.subList(2, 8).all { it == 0 }) return false // discard 100::/64
        }
        // Everything else must be plainly global unicast (2000::/3).
        return (b[0] and 0xE0) == 0x20
    }

    /**
     * Why [url] isn't allowed under [policy], or null when it is. The LAN
     * policies accept only fixed operations; the others accept https (or http
     * on the tailnet) on port 80, 443 or [extraPort], without credentials.
     */
    fun urlProblem(url: String, policy: Policy, extraPort: Int? = null): String? {
        val u = runCatching { URI(url) }.getOrNull() ?: return "not a URL"
        val scheme = u.scheme?.lowercase() ?: return "no scheme"
        if (policy == Policy.LOCAL_DEVICE) {
            if (scheme !in listOf("http", "https") || effectivePort(u) !in listOf(80, 443) ||
                u.rawUserInfo != null || u.rawFragment != null
            ) return "only fixed LAN adapter operations are allowed"
            if (LanRules.ipv4(u.host ?: "") == null) return "only fixed LAN adapter operations are allowed"
            val path = u.rawPath
            val query = u.rawQuery
            // matches needs the whole path to match, so only /relay/0 through /relay/3 pass.
            val ok = (path in listOf("/shelly", "/status", "/ubus") && query == null) ||
                (path.matches(Regex("/relay/[0-3]")) && query in listOf("turn=on", "turn=off"))
            return if (ok) null else "only fixed LAN adapter operations are allowed"
        }
        if (policy == Policy.LOCAL_CAMERA) {
            // Port 2020 must be written explicitly; the default port does not count.
            return if (scheme == "http" && u.port == 2020 && u.rawPath == "/onvif/service" &&
                u.rawQuery == null && u.rawFragment == null && u.rawUserInfo == null &&
                LanCamera.localHost(u.host ?: "")
            ) null else "only an enrolled camera ONVIF address is allowed"
        }
        // Plain http is accepted only on the tailnet. A redirect from https to http under PUBLIC
        // is therefore refused when it is re-validated.
        if (scheme != "https" && !(scheme == "http" && policy == Policy.TAILNET)) {
            return "scheme $scheme isn't allowed"
        }
        if (u.rawUserInfo != null) return "credentials in the URL aren't allowed"
        val host = u.host
        if (host.isNullOrEmpty()) return "no host"
        val port = effectivePort(u)
        // e.g. with extraPort 8443, the ports 80, 443 and 8443 pass and 8080 does not.
        if (port != 80 && port != 443 && (extraPort == null || port != extraPort)) {
            return "port $port isn't allowed"
        }
        return null
    }

    private fun effectivePort(u: URI): Int =
        when {
            u.port != -1 -> u.port
            u.scheme.equals("https", true) -> 443
            else -> 80
        }

    // ---- typed entry points -------------------------------------------------

    /**
     * GET. Up to [maxRedirects] redirects are followed under the same deadline,
     * each as a fresh request that is re-validated and re-resolved. When [out]
     * is given the body streams to that file and [Result.bytes] is null.
     */
    fun get(
        url: String,
        policy: Policy,
        deadlineMs: Long,
        maxBytes: Long,
        extraPort: Int? = null,
        headers: Map<String, String> = emptyMap(),
        maxRedirects: Int = 0,
        out: File? = null,
    ): Result {
        // One deadline spans all redirect hops, not each hop separately.
        val deadline = Deadline(deadlineMs)
        var current = url
        var redirects = 0
        var hopHeaders = headers
        while (true) {
            val r = try {
                exchange(
                    current, policy, "GET", hopHeaders, null, deadline, maxBytes,
                    extraPort, out,
                )
            } catch (t: Throwable) {
                // A failure deletes the partial file. A redirect's own body is also written to
                // out, and FileOutputStream truncates it on the next hop.
                out?.delete()
                throw t
            }
            val location = r.header("location")
            // 304 has a Location-free meaning and is never followed. With maxRedirects 0 the 3xx
            // response itself is returned.
            if (r.status !in 300..399 || r.status == 304 || location == null ||
                maxRedirects <= 0
            ) return r
            // With maxRedirects 3, the fourth redirect throws.
            if (redirects >= maxRedirects) {
                out?.delete()
                throw Failure(
                    Reason.TOO_MANY_REDIRECTS,
                    "More than $maxRedirects redirects.",
                )
            }
            redirects += 1
            val next = runCatching { URI(current).resolve(location.trim()).toString() }
                .getOrNull() ?: run {
                    out?.delete()
                    throw Failure(Reason.BAD_URL, "Bad redirect target.")
                }
            if (!URI(next).host.equals(URI(current).host, ignoreCase = true)) {
                hopHeaders = hopHeaders.filterKeys { !it.equals("authorization", true) }
            }
            current = next
        }
    }

    /** LAN ONVIF SOAP over http on port 2020 to an enrolled camera. */
    fun cameraSoap(host: String, contentType: String, body: ByteArray, sockets: SocketFactory): Result =
        exchange("http://$host:2020/onvif/service", Policy.LOCAL_CAMERA, "POST",
            mapOf("Content-Type" to contentType), body, Deadline(6000), 128 * 1024,
            extraPort = 2020, out = null, sockets = sockets)

    /** Fixed read-only or toggle operation against one enrolled LAN adapter. */
    fun localDevice(host: String, path: String, https: Boolean, headers: Map<String, String>, body: ByteArray?, sockets: SocketFactory): Result {
        val url = (if (https) "https" else "http") + "://" + host + path
        return exchange(
            url, Policy.LOCAL_DEVICE, if (body == null) "GET" else "POST",
            headers, body, Deadline(4000), 128 * 1024, extraPort = null,
            out = null, sockets = sockets,
        )
    }

    /**
     * POST to a fixed destination, no redirects. Returns the status; the
     * response body is read and discarded.
     */
    fun post(
        url: String,
        policy: Policy,
        headers: Map<String, String>,
        body: ByteArray,
        deadlineMs: Long,
        extraPort: Int? = null,
    ): Int {
        return exchange(
            url, policy, "POST", headers, body, Deadline(deadlineMs),
            MAX_HEADER_BYTES * 2L, extraPort, out = null,
        ).status
    }

    /** DELETE to a fixed destination. */
    fun delete(url: String, policy: Policy, headers: Map<String, String>, deadlineMs: Long): Int =
        exchange(url, policy, "DELETE", headers, null, Deadline(deadlineMs), MAX_HEADER_BYTES * 2L, null, null).status

    // ---- transport ----------------------------------------------------------

    private fun resolve(host: String, deadline: Deadline): List<InetAddress> {
        // The test resolver runs inline and ignores the deadline.
        resolverForTests?.let { return it(host) }
        // getAllByName takes no timeout, so the lookup runs on its own daemon thread and is waited
        // on for the remaining budget only. A lookup still blocked after cancel does not keep the
        // process alive.
        val box = java.util.concurrent.FutureTask {
            InetAddress.getAllByName(host).toList()
        }
        val t = Thread(box, "safehttp-dns").apply { isDaemon = true }
        t.start()
        try {
            return box.get(deadline.check().toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (_: java.util.concurrent.TimeoutException) {
            box.cancel(true)
            throw Failure(Reason.TIMEOUT, "Looking up $host took too long.")
        } catch (e: java.util.concurrent.ExecutionException) {
            throw Failure(Reason.DNS, "Can't resolve $host.", e.cause)
        }
    }

    private fun exchange(
        url: String,
        policy: Policy,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        deadline: Deadline,
        maxBytes: Long,
        extraPort: Int?,
        out: File?,
        sockets: SocketFactory? = null,
    ): Result {
        // Only public calls go through the outbound pause check.
        if (policy == Policy.PUBLIC) {
            try {
                Outbound.check(url, method, if (url.startsWith("http:")) "http" else "https")
            } catch (p: Outbound.Paused) {
                throw Failure(
                    Reason.PAUSED,
                    "External calls are paused on this phone. The owner can turn them back on in Sylatro's Agents tab.",
                    p,
                )
            }
        }
        // Every exchange is recorded; LAN bodies and LAN device headers are left out.
        val requestScheme = if (url.startsWith("http:")) "http" else "https"
        val startedAt = System.currentTimeMillis()
        // LOCAL_DEVICE headers are still sent; they are only left out of the record.
        val requestHeaders = if (policy == Policy.LOCAL_DEVICE) emptyMap() else headers
        val requestBody = when (policy) {
            Policy.LOCAL_CAMERA, Policy.LOCAL_DEVICE -> null
            else -> body
        }
        // The true request size is recorded even when the body itself is not.
        val requestBytes = body?.size?.toLong() ?: 0L
        val r = try {
            exchangeRaw(url, policy, method, headers, body, deadline, maxBytes, extraPort, out, sockets)
        } catch (f: Failure) {
            Outbound.record(
                url, method, requestScheme, requestHeaders, requestBody, requestBytes, null, 0, 0,
                null, null, "${f.reason}: ${f.message}", startedAt,
            )
            throw f
        }
        // The recorded response excerpt is capped at 4096 bytes.
        val buffered = when (policy) {
            Policy.LOCAL_CAMERA, Policy.LOCAL_DEVICE -> null
            else -> r.bytes
        }
        // When the body streamed to a file, r.bytes is null and no excerpt is recorded.
        val excerpt = buffered?.let { if (it.size > 4096) it.copyOf(4096) else it }
        Outbound.record(
            url, method, requestScheme, requestHeaders, requestBody, requestBytes, null,
            r.status, r.length, excerpt, r.header("content-type"), null, startedAt,
        )
        return r
    }

    private fun exchangeRaw(
        url: String,
        policy: Policy,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        deadline: Deadline,
        maxBytes: Long,
        extraPort: Int?,
        out: File?,
        sockets: SocketFactory? = null,
    ): Result {
        val problem = urlProblem(url, policy, extraPort)
        if (problem != null) throw Failure(Reason.BAD_URL, "Not allowed: $problem.")
        // A CR or LF in a name or value would end the line early and start another header or the
        // body. A colon in a name would shift where the value begins.
        headers.forEach { (name, value) ->
            if (name.isEmpty() || name.any { it == '\r' || it == '\n' || it == ':' } ||
                value.any { it == '\r' || it == '\n' }
            ) throw Failure(Reason.BAD_URL, "Bad header $name.")
        }
        val u = URI(url)
        // URI.host keeps the brackets around an IPv6 literal, and resolution needs the bare form.
        // They are put back for the Host header below.
        val host = u.host!!.removePrefix("[").removeSuffix("]")
        val port = effectivePort(u)
        val https = u.scheme.equals("https", true)

        val addresses = resolve(host, deadline)
        if (addresses.isEmpty()) throw Failure(Reason.DNS, "Can't resolve $host.")
        // Every answer is checked (mixed public/private).
        for (a in addresses) {
            if (!allowed(a, policy)) {
                val reason = if (policy == Policy.PUBLIC) " isn't a public address."
                    else " isn't on the tailnet."
                throw Failure(Reason.BLOCKED_ADDRESS, host + reason)
            }
        }
        // The socket is bound to a VALIDATED address forever; the hostname is
        // used only for the Host header, the certificate and SNI, which is what
        // keeps this immune to DNS rebinding.
        val connectAddr = addresses.first()

        val sock = sockets?.createSocket() ?: Socket()
        val killer = Thread {
            try {
                // Sleeps for whatever budget is left, then closes the raw socket. That ends a
                // blocked connect, handshake or read, including a TLS read on top of it.
                // coerceAtLeast(1) keeps the sleep argument positive once the budget is spent,
                // because Thread.sleep rejects a negative value.
                Thread.sleep(deadline.remainingMs().coerceAtLeast(1))
                runCatching { sock.close() }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true; name = "safehttp-deadline"; start() }
        // This starts as the raw socket so the finally block can close whatever was opened, TLS or
        // not.
        var channel: Socket = sock
        try {
            try {
                sock.connect(
                    InetSocketAddress(connectAddr, port),
                    deadline.check(),
                )
            } catch (e: java.net.SocketTimeoutException) {
                throw Failure(Reason.TIMEOUT, "Connecting to $host took too long.", e)
            } catch (e: Failure) {
                throw e
            } catch (e: Exception) {
                // Same case as above: a connect broken by the watchdog's close is reported as a
                // timeout, not a connect failure.
                if (deadline.remainingMs() <= 0) {
                    throw Failure(Reason.TIMEOUT, "Took too long.", e)
                }
                throw Failure(Reason.CONNECT, "Can't connect to $host.", e)
            }
            try {
                sock.soTimeout = deadline.check()
                channel = if (https) tls(sock, host, port, deadline) else sock
                val path = (u.rawPath?.takeIf { it.isNotEmpty() } ?: "/") +
                    (u.rawQuery?.let { "?$it" } ?: "")
                val hostHeader = (if (host.contains(':')) "[$host]" else host) +
                    (if (u.port != -1) ":${u.port}" else "")
                val sb = StringBuilder()
                sb.append(method).append(' ').append(path)
                    .append(" HTTP/1.1\r\n")
                    .append("Host: ").append(hostHeader).append("\r\n")
                    .append("Connection: close\r\n")
                    .append("Accept-Encoding: identity\r\n")
                for ((k, v) in headers) {
                    // These three are always written by this code. A caller's copy would duplicate
                    // or contradict them.
                    if (k.equals("host", true) || k.equals("connection", true) ||
                        k.equals("content-length", true)
                    ) continue
                    sb.append(k).append(": ").append(v).append("\r\n")
                }
                if (body != null) sb.append("Content-Length: ").append(body.size).append("\r\n")
                sb.append("\r\n")

                val os = channel.getOutputStream()
                // Characters outside Latin-1 in a header are encoded as '?'.
                os.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
                if (body != null) os.write(body)
                os.flush()

                val input = TimedInput(channel, deadline)
                val (status, responseHeaders) = readHead(input)
                val sink: OutputStream =
                    if (out != null) FileOutputStream(out) else java.io.ByteArrayOutputStream()
                // use closes the sink on every path, so a failure does not leave the output file
                // open.
                val length = sink.use { o ->
                    if (method == "HEAD" || status in 100..199 || status == 204 || status == 304) {
                        0L
                    } else {
                        val te = responseHeaders["transfer-encoding"]?.lowercase()
                        val len = responseHeaders["content-length"]?.trim()?.toLongOrNull()
                        if (len != null && len > maxBytes) {
                            throw Failure(Reason.TOO_LARGE, "Larger than ${maxBytes / 1024 / 1024} MB.")
                        }
                        when {
                            // Chunked takes precedence over Content-Length when both are present.
                            te != null && te.contains("chunked") -> readChunked(input, o, maxBytes)
                            len != null -> copy(input, o, len, maxBytes, exact = true)
                            else -> copy(input, o, Long.MAX_VALUE, maxBytes, exact = false)
                        }
                    }
                }
                val buffered = (sink as? java.io.ByteArrayOutputStream)?.toByteArray()
                return Result(status, responseHeaders, buffered, length, url)
            } catch (f: Failure) {
                throw f
            } catch (e: Exception) {
                // A socket closed by the watchdog surfaces as an ordinary IOException. An
                // exhausted budget is what tells the two cases apart.
                if (deadline.remainingMs() <= 0 || e is java.net.SocketTimeoutException) {
                    throw Failure(Reason.TIMEOUT, "Took too long.", e)
                }
                throw Failure(Reason.PROTOCOL, "The connection to $host failed (${e.javaClass.simpleName}).", e)
            }
        } finally {
            // Interrupting ends the watchdog's sleep, so it never outlives the call.
            killer.interrupt()
            runCatching { channel.close() }
            runCatching { sock.close() }
        }
    }

    private fun tls(raw: Socket, host: String, port: Int, deadline: Deadline): SSLSocket {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // autoClose is true, so closing the SSLSocket also closes raw.
        val ssl = factory.createSocket(raw, host, port, true) as SSLSocket
        val params = ssl.sslParameters
        // SNI carries DNS names only, so an IP literal host sends no server name.
        if (!InetAddressLiteral.isLiteral(host)) {
            params.serverNames = listOf(javax.net.ssl.SNIHostName(host))
        }
        // This makes the handshake itself check the certificate against host. The verifier below
        // checks it a second time.
        params.endpointIdentificationAlgorithm = "HTTPS"
        ssl.sslParameters = params
        ssl.soTimeout = deadline.check()
        try {
            ssl.startHandshake()
        } catch (e: Exception) {
            // A handshake severed by the watchdog is reported as a timeout.
            if (deadline.remainingMs() <= 0) {
                throw Failure(Reason.TIMEOUT, "Took too long.", e)
            }
            throw Failure(Reason.TLS, "TLS with $host failed.", e)
        }
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        if (!verifier.verify(host, ssl.session)) {
            throw Failure(Reason.TLS, "Certificate doesn't match $host.")
        }
        return ssl
    }

    /**
     * Reads one line without its CR/LF, spending one unit of [limit] per byte.
     * A line cut short by the end of the stream is returned as is.
     */
    private fun readLine(inp: TimedInput, limit: IntArray): String {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b < 0) {
                if (sb.isEmpty()) throw Failure(Reason.PROTOCOL, "Connection closed early.")
                break
            }
            // The budget is spent before the LF test, so CR and LF bytes count against it too.
            if (--limit[0] < 0) throw Failure(Reason.PROTOCOL, "Response headers too large.")
            if (b == '\n'.code) break
            // A CR is dropped wherever it appears in the line, not only before the LF.
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun readHead(inp: TimedInput): Pair<Int, Map<String, String>> {
        // One budget covers the status line and every header line, including those of any skipped
        // 1xx responses.
        val limit = intArrayOf(MAX_HEADER_BYTES)
        while (true) {
            // limit = 3 keeps a reason phrase that contains spaces in one piece. "HTTP/1.1 200"
            // with no phrase still yields two parts.
            val status = readLine(inp, limit).split(' ', limit = 3)
            if (status.size < 2 || !status[0].startsWith("HTTP/")) {
                throw Failure(Reason.PROTOCOL, "Not an HTTP response.")
            }
            val code = status[1].toIntOrNull()
                ?: throw Failure(Reason.PROTOCOL, "Bad status line.")
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val raw = readLine(inp, limit)
                if (raw.isEmpty()) break
                val colon = raw.indexOf(':')
                // Lines without a colon, or starting with one, are dropped. A repeated name keeps
                // its last value. Names are stored lowercase, which header() relies on.
                if (colon > 0) {
                    headers[raw.substring(0, colon).trim().lowercase()] =
                        raw.substring(colon + 1).trim()
                }
            }
            // A 1xx interim response is followed by the real one.
            if (code in 100..199 && code != 101) continue
            return code to headers
        }
    }

    private fun copy(inp: TimedInput, out: OutputStream, length: Long, maxBytes: Long, exact: Boolean): Long {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (total < length) {
            // Reads never go past length, so bytes that follow a sized body or chunk are left
            // unconsumed.
            val n = inp.read(buf, 0, minOf(buf.size.toLong(), length - total).toInt())
            if (n < 0) if (exact) throw Failure(Reason.PROTOCOL, "The body ended early.") else break
            total += n
            if (total > maxBytes) {
                throw Failure(Reason.TOO_LARGE, "Larger than ${maxBytes / 1024 / 1024} MB.")
            }
            out.write(buf, 0, n)
        }
        return total
    }

    private fun readChunked(inp: TimedInput, out: OutputStream, maxBytes: Long): Long {
        // Chunk-size lines share one budget; trailers and chunk ends get fresh ones.
        val sizeBudget = intArrayOf(Int.MAX_VALUE)
        var total = 0L
        while (true) {
            // The size is hex and anything after ';' is ignored, e.g. "1a;x=y" gives 26.
            val size = readLine(inp, sizeBudget).substringBefore(';').trim().toLongOrNull(16)
                ?: throw Failure(Reason.PROTOCOL, "Bad chunk.")
            if (size == 0L) {
                // Trailers (ignored) then the terminal CRLF; errors here don't matter.
                runCatching {
                    // Each trailer line gets its own 32 KiB budget.
                    while (readLine(inp, intArrayOf(MAX_HEADER_BYTES)).isNotEmpty()) {
                    }
                }
                return total
            }
            // This is the cumulative check made before any chunk bytes are read. With maxBytes
            // 1000 and 900 already read, a 200-byte chunk is rejected.
            if (total + size > maxBytes) {
                throw Failure(Reason.TOO_LARGE, "Larger than ${maxBytes / 1024 / 1024} MB.")
            }
            total += copy(inp, out, size, maxBytes, exact = true)
            // The budget of 8 lets at most 7 bytes precede the LF that ends the chunk.
            readLine(inp, intArrayOf(8)) // the CRLF after the chunk
        }
    }

    private object InetAddressLiteral {
        fun isLiteral(h: String): Boolean =
            h.contains(':') || h.all { it.isDigit() || it == '.' }
    }

    /** A single wall-clock budget shared by every phase, [Deadline.check]-ed
     * before each use so the reported error names the time, not a side effect. */
    private class Deadline(ms: Long) {
        /**
         * nanoTime is monotonic, so changing the system clock does not stretch or shrink the
         * budget.
         */
        private val end = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(ms)
        fun remainingMs(): Long =
            java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())
        fun check(): Int {
            val ms = remainingMs()
            if (ms <= 0) throw Failure(Reason.TIMEOUT, "Took too long.")
            // setSoTimeout and connect take an int, so a budget above Int.MAX_VALUE ms is clamped.
            // Because remainingMs truncates, 0.4 ms left reads as 0 and throws here; a timeout of
            // 0 would mean wait forever.
            return ms.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }

    /** Reads against the socket with the remaining deadline armed on each call. */
    private class TimedInput(private val sock: Socket, private val deadline: Deadline) {
        private val inp = sock.getInputStream()
        fun read(buf: ByteArray, off: Int, len: Int): Int {
            // The timeout is re-armed to the remaining budget before every read, so no single read
            // can wait longer than the time still left.
            sock.soTimeout = deadline.check()
            return inp.read(buf, off, len)
        }

        fun read(): Int {
            sock.soTimeout = deadline.check()
            return inp.read()
        }
    }
}
