/*
 * Bundles the selected node, routing rules, DNS, tunnel, proxy and logging settings into one
 * kotlinx-serializable value.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/**
 * On decoding, region, dns, ipv6Enabled and logLevel may be missing and take their defaults, while
 * any other missing field makes decoding fail.
 */
@Serializable
data class WireOptions(
    val selectedNodeTag: String,
    val region: WireRegion? = null,
    val customRules: List<WireCustomRule>,
    val localRuleSets: Map<String, String>,
    val urlTestUrl: String,
    val dns: WireDns? = null,
    val tunStack: String,
    val urlTestToleranceMs: Int,
    val multiplexEnabled: Boolean,
    val ipv6Enabled: Boolean = false,
    val frontProxy: WireFrontProxy,
    val lanSharePort: Int,
    val systemProxyPort: Int,
    val logLevel: String? = null,
)
