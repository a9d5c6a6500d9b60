/*
 * Keeps per-code cache entries as one JSON map, so every save or remove reads the whole map,
 * changes one key and writes it all back.
 */
package win.nextbit.anynetgo.shared.apicenter

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 门闸放行结果的缓存:平台码 → [Entry],整体以 JSON 存入 [storage]。 */
class ApiStore(private val storage: ApiCacheStorage) {
    /** [apis] 于 [fetchedAt](秒)取得,[ttl] 秒内有效。 */
    @Serializable
    data class Entry(val apis: List<String>, val ttl: Long, val fetchedAt: Long)

    private val serializer = MapSerializer(String.serializer(), Entry.serializer())

    /**
     * Missing or unparseable content counts as an empty map, so a corrupt cache is replaced on the
     * next write.
     */
    private fun all(): Map<String, Entry> =
        storage.read()?.let { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() } ?: emptyMap()

    fun load(code: String): Entry? = all()[code]

    fun save(code: String, entry: Entry) = storage.write(Json.encodeToString(serializer, all() + (code to entry)))

    fun remove(code: String) = storage.write(Json.encodeToString(serializer, all() - code))
}
