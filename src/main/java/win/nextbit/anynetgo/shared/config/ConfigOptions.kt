/*
 * Declares the option types a connection is built from. ConfigOptions has no defaults, so every
 * caller fills each field, while CustomRule and FrontProxy are serializable and FrontProxy
 * defaults to a disabled proxy.
 */
package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.Serializable

/** 一次连接交给内核的全部选项。 */
data class ConfigOptions(
    val selectedNodeTag: String?,
    val region: RegionRouting?,
    val customRules: List<CustomRule>,
    val localRuleSets: Map<String, String>,
    val urlTestUrl: String,
    val dns: DnsOptions?,
    val tunStack: TunStack,
    val urlTestToleranceMs: Int,
    val multiplexEnabled: Boolean,
    val ipv6Enabled: Boolean,
    val frontProxy: FrontProxy,
    val lanSharePort: Int,
    val systemProxyPort: Int,
    val logLevel: String?,
)

/**
 * Each rule matches one value of the given kind and applies its policy.
 */
@Serializable
data class CustomRule(val kind: Kind, val value: String, val policy: Policy) {
    enum class Kind { Domain, DomainSuffix, DomainKeyword, IpCidr }
    enum class Policy { Proxy, Direct, Block }
}

data class DnsOptions(
    val forceDoh: String?,
    val foreignPreset: ForeignDnsPreset,
    val foreignCustom: String,
    val domestic: SingBoxConfigParser.DomesticDNS,
)

enum class ForeignDnsPreset { Cloudflare, Google, Quad9, Custom }

enum class TunStack { System, GVisor, Mixed }

/** 前置代理：出站先经此代理。 */
@Serializable
data class FrontProxy(
    val enabled: Boolean = false,
    val type: Type = Type.Socks5,
    val server: String = "",
    val port: Int = 0,
    val username: String = "",
    val password: String = "",
) {
    /**
     * Serialized by constant name, so renaming a constant breaks stored settings.
     */
    enum class Type { Socks5, Http }
}
