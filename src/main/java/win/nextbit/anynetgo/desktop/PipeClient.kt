/*
 * Connects to a named pipe and exchanges Envelope messages, each framed as a 4-byte big-endian
 * length followed by UTF-8 JSON. The constructor opens the pipe with retries and then creates two
 * manual-reset events, one for reads and one for writes, so each overlapped ReadFile or WriteFile
 * waits on its own event. write serializes and frames a message, then sends the whole frame under
 * writeLock. read gets the header and then the body through readFully, which calls readSome until
 * the buffer is full. close releases the pipe handle and both events.
 */
package win.nextbit.anynetgo.desktop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.EOFException
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * 命名管道 IPC 客户端（实现 [IpcTransport]）。
 *
 * 帧格式：`[4B 大端长度][JSON UTF-8 payload]`。
 *
 * 管道以 OVERLAPPED 方式打开，读、写各用一个手动复位事件等待 I/O 完成。
 *
 * 连接重试：管道不存在或忙时重试（60 × 100ms = 6s），其他错误立即失败。
 */
class PipeClient(
    pipeName: String = "\\\\.\\pipe\\SysHelperSvc",
) : IpcTransport {
    private val kernel32 = Kernel32Ex.INSTANCE
    private val handle: WinNT.HANDLE
    private val readEvent: WinNT.HANDLE
    private val writeEvent: WinNT.HANDLE
    private val writeLock = Any()
    /** 可选字段按需省略（encodeDefaults=false、explicitNulls=false）、未知键容忍（ignoreUnknownKeys）。 */
    private val json = Json {
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    init {
        handle = openWithRetry(pipeName)
        // Both events are manual-reset (third argument true) and start unsignaled; readSome and
        // writeAll still reset them before every operation.
        readEvent = kernel32.CreateEvent(null, true, false, null)
        writeEvent = kernel32.CreateEvent(null, true, false, null)
    }

    /**
     * The flag 0 for sharing and OPEN_EXISTING mean the client only connects to a pipe that
     * already exists and never creates one. Any error other than "not found" or "busy" throws on
     * that attempt without retrying. A sleep follows every failed attempt, including the last one.
     */
    private fun openWithRetry(pipeName: String): WinNT.HANDLE {
        repeat(OPEN_TRIES) {
            val h = kernel32.CreateFile(
                pipeName,
                WinNT.GENERIC_READ or WinNT.GENERIC_WRITE,
                0,
                null,
                WinNT.OPEN_EXISTING,
                FILE_FLAG_OVERLAPPED,
                null,
            )
            if (WinBase.INVALID_HANDLE_VALUE != h) return h
            val err = Native.getLastError()
            // 服务未就绪，稍后重试
            if (err != WinError.ERROR_FILE_NOT_FOUND && err != WinError.ERROR_PIPE_BUSY) {
                throw IOException("open pipe $pipeName failed (CreateFile error $err)")
            }
            Thread.sleep(OPEN_INTERVAL_MS)
        }
        // The "6s" in this message matches OPEN_TRIES × OPEN_INTERVAL_MS only while those
        // constants stay 60 and 100.
        throw IOException("pipe $pipeName not available after 6s")
    }

    /** 序列化 [env] 为帧，并在写锁内写出。 */
    override fun write(env: Envelope) {
        val body = json.encodeToString(Envelope.serializer(), env).toByteArray(Charsets.UTF_8)
        // The limit applies to the encoded UTF-8 bytes, not to the character count. read checks
        // the same bound on incoming frames.
        require(body.size <= MAX_MESSAGE_BYTES) { "message too large: ${body.size}" }
        val frame = ByteArray(4 + body.size)
        // For a 300-byte body (0x0000012C) the header becomes 00 00 01 2C, because toByte keeps
        // only the low 8 bits of each shifted value.
        frame[0] = (body.size ushr 24).toByte()
        frame[1] = (body.size ushr 16).toByte()
        frame[2] = (body.size ushr 8).toByte()
        frame[3] = body.size.toByte()
        body.copyInto(frame, 4)
        // Encoding and framing happen outside the lock; only the write is serialized, so frames
        // from concurrent callers never interleave on the pipe.
        synchronized(writeLock) { writeAll(frame) }
    }

    /** 阻塞读取下一帧并解析为 [Envelope]。 */
    override fun read(): Envelope {
        val hdr = ByteArray(4)
        readFully(hdr)
        // Masking with 0xFF undoes sign extension, so a byte 0x80 contributes 128 rather than a
        // negative Int that would corrupt the higher bits.
        val n = ((hdr[0].toInt() and 0xFF) shl 24) or
                ((hdr[1].toInt() and 0xFF) shl 16) or
                ((hdr[2].toInt() and 0xFF) shl 8) or
                (hdr[3].toInt() and 0xFF)
        // A header with its top bit set decodes to a negative n, and this check rejects it before
        // any buffer is allocated.
        require(n in 0..MAX_MESSAGE_BYTES) { "framed length out of range: $n" }
        val body = ByteArray(n)
        readFully(body)
        return json.decodeFromString(Envelope.serializer(), String(body, Charsets.UTF_8))
    }

    private fun readFully(buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = readSome(buf, off, buf.size - off)
            // A count of zero is treated as end of stream, since looping on zero-byte reads would
            // never finish.
            if (n <= 0) throw EOFException("pipe closed")
            off += n
        }
    }

    /**
     * Reads into a fresh native buffer of len bytes, then copies only the bytes that arrived into
     * buf at off. Resetting the event first makes GetOverlappedResult (with wait set to true)
     * block until this read completes. If ReadFile returns true, the read finished at once and got
     * already holds the count.
     */
    private fun readSome(buf: ByteArray, off: Int, len: Int): Int {
        val mem = Memory(len.toLong())
        val ov = WinBase.OVERLAPPED().apply { hEvent = readEvent }
        kernel32.ResetEvent(readEvent)
        val got = IntByReference()
        if (!kernel32.ReadFile(handle, mem, len, got, ov)) {
            val err = Native.getLastError()
            // 等待异步读完成
            if (err != WinError.ERROR_IO_PENDING) throw IOException("ReadFile error $err")
            if (!kernel32.GetOverlappedResult(handle, ov, got, true)) {
                throw IOException("GetOverlappedResult(read) error ${Native.getLastError()}")
            }
        }
        val count = got.value
        if (count > 0) mem.read(0, buf, off, count)
        return count
    }

    /**
     * Copies the frame into native memory once. WriteFile then starts at off through mem.share and
     * advances by the reported count, so a partial write resumes where it stopped. Each pass uses
     * a new OVERLAPPED and resets writeEvent, as readSome does.
     */
    private fun writeAll(data: ByteArray) {
        val mem = Memory(data.size.toLong())
        mem.write(0, data, 0, data.size)
        val total = data.size.toLong()
        var off = 0L
        while (off < total) {
            val ov = WinBase.OVERLAPPED().apply { hEvent = writeEvent }
            kernel32.ResetEvent(writeEvent)
            val put = IntByReference()
            if (!kernel32.WriteFile(handle, mem.share(off), (total - off).toInt(), put, ov)) {
                val err = Native.getLastError()
                // 等待异步写完成
                if (err != WinError.ERROR_IO_PENDING) throw IOException("WriteFile error $err")
                if (!kernel32.GetOverlappedResult(handle, ov, put, true)) {
                    throw IOException("GetOverlappedResult(write) error ${Native.getLastError()}")
                }
            }
            off += put.value
        }
    }

    override fun close() {
        kernel32.CloseHandle(handle)
        kernel32.CloseHandle(readEvent)
        kernel32.CloseHandle(writeEvent)
    }

    companion object {
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes; it is public, so it is visible outside the class.
         */
        const val MAX_MESSAGE_BYTES = 8 * 1024 * 1024
        /**
         * Passed as the CreateFile flags so the handle supports the overlapped I/O that readSome
         * and writeAll perform.
         */
        private const val FILE_FLAG_OVERLAPPED = 0x40000000
        private const val OPEN_TRIES = 60
        private const val OPEN_INTERVAL_MS = 100L
    }
}
