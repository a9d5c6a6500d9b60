/*
 * Holds the cache as one text blob, always rewritten whole.
 */
package win.nextbit.anynetgo.shared.apicenter

/** 门闸缓存的平台存储(一段文本)。 */
interface ApiCacheStorage {
    fun read(): String?
    fun write(content: String)
    fun delete()
}
