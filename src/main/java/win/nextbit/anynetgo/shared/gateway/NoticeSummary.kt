/*
 * A notice summary that either failed to load or holds the loaded values.
 */
package win.nextbit.anynetgo.shared.gateway

/** 公告摘要:最新公告时间(秒,无公告为 0)与最新的重要公告。 */
sealed interface NoticeSummary {
    object Failed : NoticeSummary
    data class Loaded(val latestAt: Long, val important: String?) : NoticeSummary
}
