package cc.sylatro.app.api.engine

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.RequestConnectionPoint
import io.ktor.http.cio.CIOHeaders
import io.ktor.http.cio.Request
import io.ktor.http.cio.RequestResponseBuilder
import io.ktor.http.cio.encodeChunked
import io.ktor.http.content.OutgoingContent
import io.ktor.http.parseQueryString
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.BaseApplicationCall
import io.ktor.server.engine.BaseApplicationRequest
import io.ktor.server.engine.BaseApplicationResponse
import io.ktor.server.request.ApplicationReceivePipeline
import io.ktor.server.request.RequestCookies
import io.ktor.server.response.ResponseHeaders
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.util.pipeline.PipelinePhase
import io.ktor.utils.io.close
import io.ktor.utils.io.writeStringUtf8

import java.net.InetSocketAddress
import java.net.SocketAddress

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * One HTTP exchange of [GuardedCioEngine]: the request as the CIO parser read it, with its body
 * channel, and a response written back onto the connection's response channel.
 */
internal class GuardedCioCall(
    application: Application,
    request: Request,
    input: ByteReadChannel,
    output: ByteWriteChannel,
    remoteAddress: SocketAddress?,
    localAddress: SocketAddress?,
    upgraded: CompletableDeferred<Boolean>?,
    dispatcher: CoroutineContext,
) : BaseApplicationCall(application) {

    override val request = GuardedCioRequest(this, request, input, remoteAddress, localAddress)

    override val response = GuardedCioResponse(this, output, input, upgraded, dispatcher)

    init {
        putResponseAttribute(response)
        continueOnFirstRead(output)
    }

    /** Frees the parsed request's buffers once the call is over. */
    fun release() = request.release()

    /**
     * Answers `Expect: 100-continue` with an interim 100 once the application first reads the
     * body, so a client that waits for it sends the body at once.
     */
    private fun continueOnFirstRead(output: ByteWriteChannel) {
        val expect = request.headers[HttpHeaders.Expect] ?: return
        if (!expect.equals("100-continue", ignoreCase = true)) return
        val length = request.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L
        if (length <= 0L && request.headers[HttpHeaders.TransferEncoding] == null) return
        val phase = PipelinePhase("ExpectContinue")
        request.pipeline.insertPhaseBefore(ApplicationReceivePipeline.Before, phase)
        var sent = false
        request.pipeline.intercept(phase) {
            if (!sent) {
                sent = true
                output.writeStringUtf8("HTTP/1.1 100 Continue\r\n\r\n")
                output.flush()
            }
        }
    }
}

internal class GuardedCioRequest(
    call: ApplicationCall,
    private val request: Request,
    private val input: ByteReadChannel,
    remoteAddress: SocketAddress?,
    localAddress: SocketAddress?,
) : BaseApplicationRequest(call) {

    override val headers: Headers = CIOHeaders(request.headers)

    private val query: String get() = request.uri.toString().substringAfter('?', "")

    override val rawQueryParameters: Parameters by lazy { parseQueryString(query, decode = false) }

    override val queryParameters: Parameters by lazy { parseQueryString(query) }

    override val cookies: RequestCookies = RequestCookies(this)

    override val local: RequestConnectionPoint = GuardedCioConnectionPoint(
        remoteAddress, localAddress, request.version.toString(), request.uri.toString(),
        headers[HttpHeaders.Host], request.method,
    )

    override fun receiveChannel(): ByteReadChannel = input

    fun release() = request.release()
}

/** Where a request came from and what it asked for, from the sockets and the request line. */
internal class GuardedCioConnectionPoint(
    private val remote: SocketAddress?,
    private val local: SocketAddress?,
    override val version: String,
    override val uri: String,
    private val hostHeader: String?,
    override val method: HttpMethod,
) : RequestConnectionPoint {

    override val scheme: String get() = "http"

    override val localHost: String
        get() = (local as? InetSocketAddress)?.hostString ?: "localhost"

    override val localPort: Int get() = (local as? InetSocketAddress)?.port ?: 80

    override val localAddress: String
        get() = (local as? InetSocketAddress)?.address?.hostAddress ?: localHost

    /** The Host header's host, brackets kept for IPv6, or the local host without one. */
    override val serverHost: String
        get() = hostHeader?.let { if (it.startsWith("[")) it.substringBefore(']') + "]" else it.substringBefore(':') }
            ?: localHost

    override val serverPort: Int
        get() = hostHeader?.let { if (it.startsWith("[")) it.substringAfter("]:", "") else it.substringAfter(':', "") }
            ?.toIntOrNull() ?: localPort

    @Deprecated("Use localHost or serverHost", level = DeprecationLevel.WARNING)
    override val host: String get() = serverHost

    @Deprecated("Use localPort or serverPort", level = DeprecationLevel.WARNING)
    override val port: Int get() = serverPort

    override val remoteHost: String
        get() = (remote as? InetSocketAddress)?.hostString ?: "unknown"

    override val remotePort: Int get() = (remote as? InetSocketAddress)?.port ?: 0

    override val remoteAddress: String
        get() = (remote as? InetSocketAddress)?.address?.hostAddress ?: remoteHost

    override fun toString(): String =
        "GuardedCioConnectionPoint(uri=$uri, method=$method, version=$version, remote=$remoteAddress)"
}

/** Writes the status line, the headers and the body (chunked when its length is unknown). */
internal class GuardedCioResponse(
    call: ApplicationCall,
    private val output: ByteWriteChannel,
    private val input: ByteReadChannel,
    private val upgraded: CompletableDeferred<Boolean>?,
    private val dispatcher: CoroutineContext,
) : BaseApplicationResponse(call) {

    @Volatile private var statusCode: HttpStatusCode = HttpStatusCode.OK
    private val names = ArrayList<String>()
    private val values = ArrayList<String>()
    @Volatile private var chunked: ByteWriteChannel? = null
    @Volatile private var chunkedJob: Job? = null

    override val headers: ResponseHeaders = object : ResponseHeaders() {
        override fun engineAppendHeader(name: String, value: String) {
            names.add(name)
            values.add(value)
        }

        override fun getEngineHeaderNames(): List<String> = names.distinctBy { it.lowercase() }

        override fun getEngineHeaderValues(name: String): List<String> =
            names.indices.filter { names[it].equals(name, ignoreCase = true) }.map { values[it] }
    }

    override fun setStatus(statusCode: HttpStatusCode) {
        this.statusCode = statusCode
    }

    override suspend fun responseChannel(): ByteWriteChannel {
        writeHead(flush = true)
        return bodyChannel()
    }

    override suspend fun respondFromBytes(bytes: ByteArray) {
        writeHead(flush = false)
        val channel = bodyChannel()
        channel.writeFully(bytes, 0, bytes.size)
        if (channel !== output) channel.close()
        chunkedJob?.join()
        output.flush()
    }

    override suspend fun respondNoContent(content: OutgoingContent.NoContent) {
        writeHead(flush = true)
    }

    override suspend fun respondOutgoingContent(content: OutgoingContent) {
        super.respondOutgoingContent(content)
        // A chunked body ends with its last chunk, written once its channel is closed.
        chunked?.close()
        chunkedJob?.join()
    }

    override suspend fun respondUpgrade(upgrade: OutgoingContent.ProtocolUpgrade) {
        upgraded?.complete(true)
            ?: throw IllegalStateException("The client did not ask for a protocol upgrade.")
        writeHead(flush = true)
        val job = upgrade.upgrade(input, output, dispatcher, dispatcher)
        job.invokeOnCompletion {
            output.close()
            input.cancel(null)
        }
        job.join()
    }

    private suspend fun writeHead(flush: Boolean) {
        val builder = RequestResponseBuilder()
        try {
            builder.responseLine("HTTP/1.1", statusCode.value, statusCode.description)
            for (i in names.indices) builder.headerLine(names[i], values[i])
            builder.emptyLine()
            output.writePacket(builder.build())
            if (flush) output.flush()
        } finally {
            builder.release()
        }
    }

    /** The channel the body goes to: the connection's own, or a chunk encoder in front of it. */
    private suspend fun bodyChannel(): ByteWriteChannel {
        if (headers[HttpHeaders.TransferEncoding] != "chunked") return output
        val encoder = encodeChunked(output, Dispatchers.Unconfined)
        chunked = encoder.channel
        chunkedJob = encoder
        return encoder.channel
    }
}
