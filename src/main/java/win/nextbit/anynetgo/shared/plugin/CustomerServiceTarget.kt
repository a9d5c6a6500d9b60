/*
 * Says whether support opens a plugin page or an external widget value.
 */
package win.nextbit.anynetgo.shared.plugin

/** 客服入口:插件页面,或外部客服组件的地址。 */
sealed interface CustomerServiceTarget {
    data class Plugin(val page: PluginPage) : CustomerServiceTarget
    data class Widget(val value: String) : CustomerServiceTarget
}
