/*
 * String-only key-value contract; SourceSelector keeps its remembered winner source in it.
 */
package win.nextbit.anynetgo.shared.store

/** 平台键值存储。 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
