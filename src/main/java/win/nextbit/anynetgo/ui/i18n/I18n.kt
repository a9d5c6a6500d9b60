package win.nextbit.anynetgo.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.intl.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.presentation.resolveLocaleTag

/** 界面语言标签(zh-Hans / en),由界面根提供。 */
val LocalAppLocale = staticCompositionLocalOf { "zh-Hans" }

/** 文案以中文原文为键;英文表是随包的数据 `/i18n/en.json`,首次用到时读入。 */
private object EnglishTable {
    @Volatile var loaded: Map<String, String>? = null

    fun get(): Map<String, String> = loaded ?: (
        EnglishTable::class.java.getResourceAsStream("/i18n/en.json")?.use { input ->
            runCatching {
                Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), input.readBytes().decodeToString())
            }.getOrNull()
        } ?: emptyMap()
        ).also { loaded = it }
}

/** [key] 在 [locale] 下的文案:英文查表(缺项回落原文),其它语言即原文。 */
fun translate(key: String, locale: String): String =
    if (locale.startsWith("en")) EnglishTable.get()[key] ?: key else key

@Composable
fun tr(key: String): String = translate(key, LocalAppLocale.current)

/** 英文表读入后为 true。 */
@Composable
fun rememberI18nLoaded(): Boolean {
    var loaded by remember { mutableStateOf(EnglishTable.loaded != null) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { EnglishTable.get() }
        loaded = true
    }
    return loaded
}

/** 当前语言下的站点名:英文界面优先用英文站点名。语言取自 [state](界面根之外也可用)。 */
@Composable
fun localizedSiteName(state: UiState): String =
    if (resolveLocaleTag(state.language.tag, Locale.current.toLanguageTag()).startsWith("en")) state.siteNameEn.ifBlank { state.siteName }
    else state.siteName
