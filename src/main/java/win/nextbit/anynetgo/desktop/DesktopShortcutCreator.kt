/*
 * Fills the AppIntents shortcut hook by creating a StartMenuShortcutAction and invoking it at
 * once.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.presentation.AppIntents

/** 桌面端的系统入口:Windows 开始菜单快捷方式(其它系统无事可做)。 */
object DesktopShortcutCreator : AppIntents {
    override suspend fun ensureShortcuts() = StartMenuShortcutAction()()
}
