/*
 * Supplies the service URL lists, reading system properties again on every access.
 */
package win.nextbit.anynetgo.shared.apicenter

/**
 * 内置服务地址。系统属性 `anynetgo.apicenter` / `anynetgo.manifests`(逗号分隔)可改指其它地址,
 * 本机运行与测试即经此指向 stubs/ 的替身。
 */
object ApiConstants {
    val API_CENTER_URLS: List<String>
        get() = setting("anynetgo.apicenter") ?: listOf("https://apicenter.example.com")

    val VERSION_MANIFEST_URLS: List<String>
        get() = setting("anynetgo.manifests") ?: listOf("https://update.example.com/anynetgo/manifest.json")

    /**
     * Example: " a, ,b " gives [a, b]; a value with no non-blank entries gives null, so the
     * built-in list is used.
     */
    private fun setting(name: String): List<String>? =
        System.getProperty(name)?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)?.ifEmpty { null }
}
