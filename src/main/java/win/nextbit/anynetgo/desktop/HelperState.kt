package win.nextbit.anynetgo.desktop

/** 助手状态 */
enum class HelperState { Current, Reinstalled, Aborted }
