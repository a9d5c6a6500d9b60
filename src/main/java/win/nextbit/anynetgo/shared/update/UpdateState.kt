/*
 * Result of VersionChecker.check: an offered update with its download details, up to date, or
 * unknown.
 */
package win.nextbit.anynetgo.shared.update

/** 检查更新的结果。 */
sealed class UpdateState {
    /** 有新版本;[mandatory] = 当前 build 低于清单的 minBuild,必须升级。 */
    data class Available(
        val version: String,
        val build: Int,
        val url: String,
        val mirrors: List<String>,
        val size: Long,
        val sha256: String,
        val notes: String,
        val mandatory: Boolean,
    ) : UpdateState()

    /**
     * Also returned when the first parsed manifest lists none of the requested platforms.
     */
    data object UpToDate : UpdateState()

    /** 没有任何清单地址给出可用的清单。 */
    data object Unknown : UpdateState()
}
