/*
 * Turns gateway app-config JSON into branding and keeps the last good copy per platform code.
 * resolve prefers incoming text that parses, saves it only when it differs, and falls back to the
 * stored text. If neither parses, the result is null, and toTenantBranding turns that into default
 * branding.
 */
package win.nextbit.anynetgo.shared.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.plugin.CustomerServiceTarget
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.presentation.TenantBranding
import win.nextbit.anynetgo.shared.presentation.ThemeMode

/** 网关下发的 app 配置。 */
@Serializable
data class AppConfig(
    val siteName: String = "",
    val siteNameEn: String = "",
    val logoUrl: String? = null,
    val primaryColor: String? = null,
    /** auto / light / dark */
    val themeMode: String = "auto",
    val forceDohServer: String = "",
    val update: Update? = null,
    val pluginPages: List<PluginPage> = emptyList(),
    val newsPage: PluginPage? = null,
    val customerService: CustomerService? = null,
) {
    @Serializable
    data class Update(val manifestUrls: List<String>? = null)

    /** [type] = plugin(页面 [url],标题 [title])或 widget([value])。 */
    @Serializable
    data class CustomerService(val type: String, val value: String = "", val title: String = "", val url: String = "")
}

/**
 * Works on a null receiver and then gives empty text, null optionals, empty lists and theme Auto.
 * themeMode matches case-insensitively, so DARK gives Dark and an unknown word gives Auto.
 */
fun AppConfig?.toTenantBranding(): TenantBranding = TenantBranding(
    siteName = this?.siteName.orEmpty(),
    siteNameEn = this?.siteNameEn.orEmpty(),
    logoUrl = this?.logoUrl?.takeIf { it.isNotBlank() },
    primaryColor = this?.primaryColor?.takeIf { it.isNotBlank() },
    themeMode = ThemeMode.entries.firstOrNull { it.name.equals(this?.themeMode, ignoreCase = true) } ?: ThemeMode.Auto,
    forceDohServer = this?.forceDohServer.orEmpty(),
    pluginPages = this?.pluginPages.orEmpty(),
    newsPage = this?.newsPage,
    customerService = this?.customerService?.let {
        // Only the exact lowercase type plugin becomes a plugin page built from title and url. Any
        // other type, even Plugin, becomes a widget holding value.
        if (it.type == "plugin") CustomerServiceTarget.Plugin(PluginPage(it.title, it.url)) else CustomerServiceTarget.Widget(it.value)
    },
)

/** 按平台码保存 app 配置原文;新下发的与已存的不同即为有更新。 */
class AppConfigStore(private val prefs: KeyValueStore) {
    /** 返回 (生效的配置, 是否有更新);[raw] 为 null(拉取失败)时用已存的。 */
    fun resolve(code: String?, raw: String?): Pair<AppConfig?, Boolean> {
        // The code is trimmed and lowercased, so " ABC " and "abc" share one key, and null and
        // blank codes share another.
        val key = "anynetgo.appConfig." + code.orEmpty().trim().lowercase()
        val stored = prefs.getString(key)
        // Text that fails to parse counts as absent, so a broken download never replaces a good
        // stored copy.
        val incoming = raw?.takeIf { parse(it) != null }
        // The comparison is on raw text. Identical text reports no update, while any textual
        // change, even reordered keys, reports one.
        val fresh = incoming != null && incoming != stored
        if (fresh) prefs.putString(key, incoming)
        return parse(incoming ?: stored) to fresh
    }

    private fun parse(text: String?): AppConfig? =
        text?.let { runCatching { json.decodeFromString(AppConfig.serializer(), it) }.getOrNull() }

    private companion object {
        /**
         * Unknown keys are ignored, so extra fields from the gateway do not make parsing fail.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
