/*
 * Downloads an update file over HTTP into a sibling .part file, resumes from that file's current
 * length with a Range request, then checks size and SHA-256 before moving it onto the destination.
 * download runs the whole path on the IO dispatcher. It publishes progress through one flow that
 * every call writes to. The outcome is Done, Failed with a readable reason, or TooSlow. TooSlow
 * leaves the .part in place so a later call can resume from it.
 */
package win.nextbit.anynetgo.shared.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** 下载结果。 */
sealed class DownloadOutcome {
    data object Done : DownloadOutcome()
    data class Failed(val reason: String?) : DownloadOutcome()
    /** 测速窗口内均速低于下限;.part 保留以便续传。 */
    data class TooSlow(val bytesPerSec: Long) : DownloadOutcome()
}

data class DownloadProgress(val fraction: Float)

/** 经 HTTP Range 下载到 `<dest>.part`(可续传),校验大小与 SHA-256 后改名为目标文件。 */
class SegmentedDownloader {
    /**
     * Last fraction written by any download; it is only updated while a total length is known.
     */
    private val _progress = MutableStateFlow(DownloadProgress(0f))
    val progress: StateFlow<DownloadProgress> = _progress

    /**
     * [size] > 0 时校验大小,[sha256] 非空时校验摘要(不分大小写);不符则删掉 .part。
     * [minSpeedBytesPerSec] 非空时,测速窗口([quickFail] 3 秒,否则 10 秒)过后均速低于它 → [DownloadOutcome.TooSlow]。
     */
    suspend fun download(
        url: String,
        destPath: String,
        size: Long,
        sha256: String,
        freshStart: Boolean,
        minSpeedBytesPerSec: Long?,
        quickFail: Boolean,
    ): DownloadOutcome = withContext(Dispatchers.IO) {
        val dest = File(destPath)
        val part = File("$destPath.part")
        // A .part longer than the expected size cannot be a prefix of the right file, so it is
        // dropped, as on an explicit fresh start; e.g. size 1000 with a 1200-byte .part restarts
        // from zero.
        if (freshStart || (size > 0 && part.length() > size)) part.delete()
        dest.parentFile?.mkdirs()
        try {
            // Bytes already on disk; this is the resume offset sent in the Range header.
            var done = part.length()
            // A .part that already has every byte only needs the checks below.
            if (size <= 0 || done < size) {
                val c = URI(url).toURL().openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 15_000
                    c.readTimeout = 30_000
                    // Asks for everything from the current offset onward, e.g. "bytes=5000-" after
                    // 5000 bytes.
                    if (done > 0) c.setRequestProperty("Range", "bytes=$done-")
                    val code = c.responseCode
                    if (code != 200 && code != 206) return@withContext DownloadOutcome.Failed("HTTP $code")
                    if (code == 200) done = 0 // the server ignored Range and sends the whole file
                    // Full length is the known size, else Content-Length plus the resume offset (a
                    // 206 body covers only the rest), else -1, which turns progress off; e.g. 4000
                    // on disk with Content-Length 6000 gives 10000.
                    val total = if (size > 0) size else c.contentLengthLong.let { if (it >= 0) it + done else -1 }
                    val windowMs = if (quickFail) 3_000 else 10_000
                    val start = System.nanoTime()
                    var got = 0L
                    // With no minimum speed the window counts as already measured, which is why
                    // the later !! never sees null.
                    var measured = minSpeedBytesPerSec == null
                    // Appends only on 206; on 200 the file is truncated because the body starts at
                    // byte 0.
                    FileOutputStream(part, code == 206).use { out ->
                        c.inputStream.use { input ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // Checked before every read, so cancelling the caller stops the
                                // transfer between chunks.
                                ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                got += n
                                // Capped at 1 so a server sending more than expected cannot push
                                // progress past full.
                                if (total > 0) _progress.value = DownloadProgress((done.toFloat() / total).coerceAtMost(1f))
                                val elapsedMs = (System.nanoTime() - start) / 1_000_000
                                // Judged once, at the first read after the window has passed; a
                                // transfer that finishes sooner is never rated.
                                if (!measured && elapsedMs >= windowMs) {
                                    measured = true
                                    // Counts only this session's bytes over the time since the
                                    // response arrived, e.g. 1,500,000 bytes after 3000 ms is
                                    // 500,000 B/s.
                                    val bps = got * 1000 / elapsedMs
                                    if (bps < minSpeedBytesPerSec!!) return@withContext DownloadOutcome.TooSlow(bps)
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on every exit, including the TooSlow and HTTP-error returns.
                    c.disconnect()
                }
            }
            // Checks read the file on disk, so an already complete .part skips the network and is
            // verified here.
            val got = part.length()
            // Any mismatch, short or long, discards the .part so the next attempt starts over.
            if (size > 0 && got != size) {
                part.delete()
                return@withContext DownloadOutcome.Failed("校验失败:大小 $got ≠ $size")
            }
            // A blank digest skips the check; the expected value is trimmed and compared
            // case-insensitively with the lowercase hex from sha256Of.
            if (sha256.isNotBlank() && !sha256Of(part).equals(sha256.trim(), ignoreCase = true)) {
                part.delete()
                return@withContext DownloadOutcome.Failed("校验失败:SHA-256 不符")
            }
            // Only verified content reaches the destination; REPLACE_EXISTING overwrites an older
            // file there.
            Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
            DownloadOutcome.Done
        } catch (e: IOException) {
            // Connection and read timeouts and other I/O errors become Failed with the message or
            // class name; the .part is kept.
            DownloadOutcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as lowercase hex, two characters
     * per byte.
     */
    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
