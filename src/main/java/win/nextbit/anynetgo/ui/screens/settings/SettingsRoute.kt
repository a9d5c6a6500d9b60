/*
 * Settings pages as singleton routes; SettingsHost shows whichever one is last on its stack.
 */
package win.nextbit.anynetgo.ui.screens.settings

/** 设置页路由:打开一页即压入设置栈。 */
sealed interface SettingsRoute {
    object AppSettings : SettingsRoute
    object Connection : SettingsRoute
    object Routing : SettingsRoute
    object Logs : SettingsRoute
}
