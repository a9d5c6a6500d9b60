/*
 * Describes per-region rule-set routing and derives it from a region code.
 */
package win.nextbit.anynetgo.shared.config

/** 规则模式下某地区的分流:走规则集 [routeRuleSets],DNS 按 [dnsRuleSet] 分流。 */
data class RegionRouting(val routeRuleSets: List<String>, val dnsRuleSet: String? = null) {
    /** 这一地区用到的全部规则集。 */
    val allTags: Collection<String> get() = (routeRuleSets + listOfNotNull(dnsRuleSet)).distinct()
}

/** 地区码(如 cn)的分流:该国 IP 与站点规则集直连,DNS 按站点规则集分流。 */
fun regionRoutingFor(region: String): RegionRouting {
    // Example: "CN" gives routes geoip-cn and geosite-cn, with geosite-cn for DNS.
    val code = region.lowercase()
    return RegionRouting(listOf("geoip-$code", "geosite-$code"), "geosite-$code")
}
