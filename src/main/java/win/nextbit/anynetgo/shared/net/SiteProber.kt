/*
 * Abstraction so the view model's reachability checks can be substituted.
 */
package win.nextbit.anynetgo.shared.net

/** 探测一个站点能否访问。 */
interface SiteProber {
    suspend fun probe(host: String): SiteReachability.Outcome
}
