/*
 * Keeps every key in one in-memory Properties table loaded once at construction, and rewrites the
 * whole file after each change under the instance lock.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.util.Properties
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * Desktop 的 KeyValueStore：以 java.util.Properties 文件持久化。
 *
 * 读取失败时静默忽略；需要知道写盘结果时用 [putStringDurable]。
 */
class DesktopKeyValueStore(private val file: File) : KeyValueStore {
    private val props = Properties()

    init {
        // A missing or unreadable file leaves the store empty, and no error is raised.
        runCatching { if (file.exists()) file.inputStream().use { props.load(it) } }
    }

    @Synchronized
    override fun getString(key: String): String? = props.getProperty(key)

    @Synchronized
    override fun putString(key: String, value: String) {
        props.setProperty(key, value)
        save()
    }

    @Synchronized
    override fun remove(key: String) {
        props.remove(key); save()
    }

    /** 写入并保存，返回是否落盘成功。 */
    @Synchronized
    fun putStringDurable(key: String, value: String): Boolean {
        props.setProperty(key, value)
        return save()
    }

    /**
     * Parent directories are created first; any exception becomes false, which putString and
     * remove discard.
     */
    private fun save(): Boolean = runCatching {
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, "AnyNetGo") }
    }.isSuccess
}
