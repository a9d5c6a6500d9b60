/*
 * Adds ticket, theme and lang query parameters to a plugin page URL.
 */
package win.nextbit.anynetgo.shared.plugin

import io.ktor.http.encodeURLParameter

object PluginPages {
    /** 插件页地址加上票据、主题与语言参数。 */
    fun openUrl(url: String, ticket: String, themeName: String?, locale: String?): String {
        // Null theme or locale values are left out; for example, ticket t and lang zh give
        // ?ticket=t&lang=zh.
        val params = listOfNotNull("ticket" to ticket, themeName?.let { "theme" to it }, locale?.let { "lang" to it })
            .joinToString("&") { (k, v) -> "$k=${v.encodeURLParameter()}" }
        return url + (if ('?' in url) "&" else "?") + params
    }
}
