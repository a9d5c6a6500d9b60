package win.nextbit.anynetgo.shared.presentation

/** 平台的系统入口(如开始菜单快捷方式),由平台实现。 */
interface AppIntents {
    /** 确保系统里有本程序的快捷入口;已有则不动。 */
    suspend fun ensureShortcuts()
}
