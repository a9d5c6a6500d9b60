package win.nextbit.anynetgo.desktop

/** Outcome of [ensureWinServiceCurrent]: the Windows service was current, was reinstalled, or the connect was aborted. */
internal enum class WinServiceState { Current, Reinstalled, Aborted }
