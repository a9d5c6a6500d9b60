package win.nextbit.anynetgo.desktop

import java.io.File
import win.nextbit.anynetgo.shared.apicenter.ApiCacheStorage

/**
 * Desktop JVM implementation of [ApiCacheStorage].
 * Reads and writes [file] using java.io.File.
 */
class DesktopApiCacheStorage(private val file: File) : ApiCacheStorage {

    /**
     * A missing or unreadable file yields null.
     */
    override fun read(): String? =
        if (file.exists()) runCatching { file.readText() }.getOrNull() else null

    override fun write(content: String) {
        // Write errors propagate to the caller, unlike read and delete.
        file.parentFile?.mkdirs()
        file.writeText(content)
    }

    override fun delete() { runCatching { file.delete() } }
}
