package win.nextbit.anynetgo.desktop

/** State of the Windows background service as reported by the daemon. */
internal enum class WinServiceState { Current, Reinstalled, Aborted }
