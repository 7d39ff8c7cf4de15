/*
 * Part of the stand-in for libadb-android (io.github.muntashirakon.adb, not served by Maven Central): the ADB wire
 * protocol over one TCP socket — 24-byte message headers (CNXN, AUTH, OPEN, OKAY, WRTE, CLSE), RSA token signing
 * and the adb public-key format. TLS (STLS) is not spoken: the daemon it talks to must accept plain connections.
 */
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher

/** One authenticated connection to an ADB daemon, with its open streams. */
internal class AdbConnection private constructor(private val socket: Socket) {
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = socket.getOutputStream()
    private val streams = ConcurrentHashMap<Int, AdbStream>()
    private val opening = ConcurrentHashMap<Int, CountDownLatch>()
    private val nextId = AtomicInteger(1)
    @Volatile var maxData = MAX_PAYLOAD
        private set
    @Volatile var isConnected = false
        private set

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    @Synchronized fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        output.write(header.array())
        output.write(data)
        output.flush()
    }

    private fun read(): Message {
        val header = ByteArray(24)
        input.readFully(header)
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.int; val arg0 = b.int; val arg1 = b.int; val length = b.int
        b.int
        if (b.int != command.inv()) throw IOException("Bad ADB message")
        if (length < 0 || length > MAX_PAYLOAD) throw IOException("ADB message too large")
        val data = ByteArray(length)
        input.readFully(data)
        return Message(command, arg0, arg1, data)
    }

    /** Runs the CNXN/AUTH handshake; false when the daemon does not accept [key]. */
    private fun handshake(key: PrivateKey, publicKey: ByteArray, timeoutMs: Int): Boolean {
        socket.soTimeout = timeoutMs
        send(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\u0000".toByteArray())
        var signed = false
        var offered = false
        while (true) {
            val m = try { read() } catch (_: java.net.SocketTimeoutException) { return false }
            when (m.command) {
                A_CNXN -> { maxData = m.arg1.coerceIn(1024, MAX_PAYLOAD); break }
                A_AUTH -> when {
                    m.arg0 != AUTH_TOKEN -> throw IOException("Unexpected AUTH")
                    !signed -> { signed = true; send(A_AUTH, AUTH_SIGNATURE, 0, sign(key, m.data)) }
                    !offered -> { offered = true; send(A_AUTH, AUTH_RSAPUBLICKEY, 0, publicKey) }
                    else -> return false
                }
                A_STLS -> throw IOException("This ADB stand-in does not speak TLS")
                else -> throw IOException("Unexpected ADB message during connect")
            }
        }
        socket.soTimeout = 0
        isConnected = true
        Thread(::loop, "adb-reader").apply { isDaemon = true; start() }
        return true
    }

    /** Hands each message to its stream until the socket ends. */
    private fun loop() {
        try {
            while (true) {
                val m = read()
                when (m.command) {
                    A_OKAY -> streams[m.arg1]?.let { s ->
                        s.remoteId = m.arg0
                        opening.remove(m.arg1)?.countDown()
                        s.ready()
                    }
                    A_WRTE -> streams[m.arg1]?.let { s ->
                        s.received(m.data)
                        send(A_OKAY, m.arg1, m.arg0, ByteArray(0))
                    }
                    A_CLSE -> {
                        streams.remove(m.arg1)?.closedByPeer()
                        opening.remove(m.arg1)?.countDown()
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            close()
        }
    }

    /** Opens [destination] (such as "shell:ls"); throws when the daemon refuses it. */
    fun open(destination: String, timeoutMs: Long): AdbStream {
        if (!isConnected) throw IOException("Not connected")
        val id = nextId.getAndIncrement()
        val stream = AdbStream(this, id)
        val opened = CountDownLatch(1)
        streams[id] = stream
        opening[id] = opened
        send(A_OPEN, id, 0, (destination + "\u0000").toByteArray())
        // Refused: a CLSE came without an OKAY (no remote id). A short service may already have answered and closed.
        if (!opened.await(timeoutMs, TimeUnit.MILLISECONDS) || stream.remoteId == 0) {
            streams.remove(id); opening.remove(id)
            throw IOException("ADB refused $destination")
        }
        return stream
    }

    fun forget(stream: AdbStream) { streams.remove(stream.localId) }

    fun close() {
        isConnected = false
        runCatching { socket.close() }
        streams.values.forEach { it.closedByPeer() }
        streams.clear()
        opening.values.forEach { it.countDown() }
    }

    companion object {
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val A_STLS = 0x534c5453
        const val A_VERSION = 0x01000001
        const val MAX_PAYLOAD = 256 * 1024
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3

        /** DigestInfo prefix of SHA-1: adbd treats the 20-byte token as a SHA-1 digest. */
        private val SHA1_PREFIX = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        fun sign(key: PrivateKey, token: ByteArray): ByteArray =
            Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                init(Cipher.ENCRYPT_MODE, key)
                doFinal(SHA1_PREFIX + token)
            }

        /** The key as adbd stores it: the mincrypt RSAPublicKey struct in base64, then " name" and a NUL. */
        fun publicKeyPayload(key: RSAPublicKey, name: String): ByteArray {
            val words = key.modulus.bitLength() / 32
            val r32 = BigInteger.ONE.shiftLeft(32)
            val n0inv = key.modulus.mod(r32).modInverse(r32).negate().mod(r32)
            val rr = BigInteger.ONE.shiftLeft(words * 32 * 2).mod(key.modulus)
            val b = ByteBuffer.allocate(4 * (3 + 2 * words)).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(words).putInt(n0inv.toInt())
            fun putWords(v: BigInteger) {
                var x = v
                repeat(words) { b.putInt(x.mod(r32).toInt()); x = x.shiftRight(32) }
            }
            putWords(key.modulus)
            putWords(rr)
            b.putInt(key.publicExponent.toInt())
            return (Base64.getEncoder().encodeToString(b.array()) + " $name\u0000").toByteArray()
        }

        /** Connects and authenticates, or gives null when the daemon does not accept the key. */
        fun connect(host: String, port: Int, key: PrivateKey, publicKey: ByteArray, timeoutMs: Int): AdbConnection? {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.tcpNoDelay = true
                val connection = AdbConnection(socket)
                return if (connection.handshake(key, publicKey, timeoutMs)) connection else { socket.close(); null }
            } catch (e: Exception) {
                runCatching { socket.close() }
                throw e
            }
        }
    }
}
