/*
 * Holds the app's two colour palettes and the root theme composable. AnyNetGoTheme picks dark or
 * light through resolveDark, which gets the appearance setting, the theme mode and the system
 * flag. If the operator's branding colour parses, it replaces primary. The palette is then copied
 * into a Material colour scheme and also provided as LocalBrandTheme, together with the resolved
 * interface locale. Composables below the root read colours through LocalBrandTheme.current.
 */
package win.nextbit.anynetgo.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.intl.Locale
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.presentation.resolveDark
import win.nextbit.anynetgo.shared.presentation.resolveLocaleTag
import win.nextbit.anynetgo.ui.i18n.LocalAppLocale

/** 品牌配色。 */
@Immutable
data class BrandTheme(
    val primary: Color,
    val surface: Color,
    val background: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val danger: Color,
    val isDark: Boolean,
)

/**
 * Light palette. It is also the default for LocalBrandTheme, so code composed outside
 * AnyNetGoTheme gets these colours.
 */
val LightBrandTheme = BrandTheme(
    primary = Color(0xFF2F6BFF), surface = Color.White, background = Color(0xFFF2F4F8),
    textPrimary = Color(0xFF15181E), textSecondary = Color(0xFF5F6673), danger = Color(0xFFD93025), isDark = false,
)

val DarkBrandTheme = BrandTheme(
    primary = Color(0xFF5B8CFF), surface = Color(0xFF1C1F26), background = Color(0xFF121418),
    textPrimary = Color(0xFFF1F3F7), textSecondary = Color(0xFFA3AAB8), danger = Color(0xFFFF6B5E), isDark = true,
)

/**
 * A static local: a new value recomposes the whole subtree under the provider instead of tracking
 * individual reads. That suits a palette that changes only with theme or branding.
 */
val LocalBrandTheme = staticCompositionLocalOf { LightBrandTheme }

/** `#RRGGBB` 或 `#AARRGGBB`;其它为 null。 */
fun parseHexColor(hex: String): Color? {
    // Whitespace and one leading '#' are removed first, so "  #1A2B3C " becomes "1A2B3C". Input
    // that is not hexadecimal returns null here.
    val h = hex.trim().removePrefix("#")
    val v = h.toLongOrNull(16) ?: return null
    return when (h.length) {
        // Six digits carry no alpha, so opaque alpha is ORed in. For example, 0x1A2B3C becomes
        // 0xFF1A2B3C.
        6 -> Color(0xFF000000 or v)
        // Eight digits are used as they are, with alpha in the top byte. Any other length gives
        // null.
        8 -> Color(v)
        else -> null
    }
}

/**
 * 界面根:按外观设置与品牌默认定明暗,主色取运营方品牌色(有则用),并提供界面语言。
 */
@Composable
fun AnyNetGoTheme(state: UiState, content: @Composable () -> Unit) {
    val dark = resolveDark(state.appearance, state.themeMode, isSystemInDarkTheme())
    val base = if (dark) DarkBrandTheme else LightBrandTheme
    // A missing colour or one that does not parse leaves the base palette unchanged. Only primary
    // is ever replaced.
    val brand = state.branding?.primaryColor?.let(::parseHexColor)?.let { base.copy(primary = it) } ?: base
    // Only these slots are overridden. All other Material colours keep the defaults of the chosen
    // dark or light scheme.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = brand.primary, background = brand.background, surface = brand.surface, error = brand.danger,
        onBackground = brand.textPrimary, onSurface = brand.textPrimary,
    )
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(
            LocalBrandTheme provides brand,
            LocalAppLocale provides resolveLocaleTag(state.language.tag, Locale.current.toLanguageTag()),
            content = content,
        )
    }
}
