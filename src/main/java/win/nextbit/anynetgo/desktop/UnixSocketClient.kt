/*
 * Sends and receives Envelope messages over one Unix domain socket as frames of a 4-byte
 * big-endian length followed by UTF-8 JSON. write serializes, checks the size, builds the whole
 * frame and drains it under the lock. read takes the header, checks the length and reads exactly
 * that many bytes. read takes no lock.
 */
package win.nextbit.anynetgo.desktop

import java.io.EOFException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlinx.serialization.json.Json

/** Production UDS transport — uses java.nio.channels UnixDomainSocketAddress.
 * Frames are written under [writeLock] so concurrent writers never interleave. */
class UnixSocketClient(path: String) : IpcTransport {
    /**
     * Connects when the object is built, so a bad path or a missing listener throws from the
     * constructor.
     */
    private val channel = SocketChannel.open(UnixDomainSocketAddress.of(path))
    private val writeLock = Any()
    private val json = Json {
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true   // daemon may add fields
    }

    companion object {
        // Caps memory on corrupt prefix.
        const val MAX_MESSAGE_BYTES = 8 * 1024 * 1024
    }

    override fun write(env: Envelope) {
        val body = json.encodeToString(Envelope.serializer(), env).toByteArray(Charsets.UTF_8)
        require(body.size <= MAX_MESSAGE_BYTES) { "message too large: ${body.size}" }
        // Single heap copy: 4-byte BE length prefix + body, one ByteBuffer.wrap.
        val frame = ByteArray(4 + body.size)
        // For a 300-byte body, the prefix bytes are 00 00 01 2C.
        frame[0] = (body.size ushr 24).toByte()
        frame[1] = (body.size ushr 16).toByte()
        frame[2] = (body.size ushr 8).toByte()
        frame[3] = body.size.toByte()
        body.copyInto(frame, 4)
        synchronized(writeLock) {
            val buf = ByteBuffer.wrap(frame)
            // A single write may send only part of the buffer, so this loops until the whole frame
            // is out.
            while (buf.hasRemaining()) channel.write(buf)
        }
    }

    override fun read(): Envelope {
        val hdr = readFully(4)
        val n = ((hdr[0].toInt() and 0xFF) shl 24) or
                ((hdr[1].toInt() and 0xFF) shl 16) or
                ((hdr[2].toInt() and 0xFF) shl 8) or
                (hdr[3].toInt() and 0xFF)
        // A header with its top bit set decodes to a negative n, which this range check rejects.
        require(n in 0..MAX_MESSAGE_BYTES) { "framed length out of range: $n" }
        val body = readFully(n)
        return json.decodeFromString(Envelope.serializer(), body.toString(Charsets.UTF_8))
    }

    private fun readFully(n: Int): ByteArray {
        val buf = ByteBuffer.allocate(n)
        while (buf.hasRemaining()) {
            // A return of -1 means the peer closed, so a partial frame throws instead of returning
            // short data.
            if (channel.read(buf) < 0) throw EOFException("socket closed")
        }
        return buf.array()
    }

    override fun close() {
        // Errors from close are swallowed.
        runCatching { channel.close() }
    }
}
