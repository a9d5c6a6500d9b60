package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.plugin.CustomerServiceTarget
import win.nextbit.anynetgo.shared.plugin.PluginPage

/** 运营方品牌:站点名、logo、主色与默认明暗,以及强制 DoH、插件页、公告页与客服。 */
data class TenantBranding(
    val siteName: String,
    val siteNameEn: String,
    val logoUrl: String?,
    val primaryColor: String?,
    val themeMode: ThemeMode,
    val forceDohServer: String,
    val pluginPages: List<PluginPage>,
    val newsPage: PluginPage?,
    val customerService: CustomerServiceTarget?,
)
