/*
 * Serializable region; decoding requires routeRuleSets, while dnsRuleSet may be absent.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

@Serializable
data class WireRegion(
    val routeRuleSets: List<String>,
    val dnsRuleSet: String? = null
)
