/*
 * Gets a panel ticket from the view model, builds a browser target from it and opens that target
 * externally, returning without opening anything when no target is built.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.plugin.PanelBrowser
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.ui.util.openExternalChecked

/** 在默认浏览器中打开管理后台。 */
suspend fun openPanel(viewModel: AppViewModel) {
    val ticket = viewModel.panelTicket()
    val target = PanelBrowser.target(ticket, null) ?: return
    openExternalChecked(target)
}
