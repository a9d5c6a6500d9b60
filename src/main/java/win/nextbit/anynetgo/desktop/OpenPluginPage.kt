/*
 * Opens a plugin page externally through a URL built from the page's url, a fresh plugin ticket,
 * the theme name and the locale.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.ui.util.openExternalChecked

/** 在系统浏览器中打开一个插件页面。 */
suspend fun openPluginPage(
    viewModel: AppViewModel,
    page: PluginPage,
    themeName: String?,
    locale: String?
) {
    // If no ticket comes back, nothing is opened.
    val ticket = viewModel.pluginTicket() ?: return
    openExternalChecked(PluginPages.openUrl(page.url, ticket, themeName, locale))
}
