package win.nextbit.anynetgo.shared.plugin

import kotlinx.serialization.Serializable

/** 运营方配置的插件页面(在浏览器中带票据打开)。 */
@Serializable
data class PluginPage(val title: String = "", val url: String)
