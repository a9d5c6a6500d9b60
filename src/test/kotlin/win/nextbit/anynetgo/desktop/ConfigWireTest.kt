/*
 * Checks that toWire turns ConfigOptions into the WireOptions the core receives, field by field.
 * Enums become their names, strings are trimmed, and a null node tag becomes empty. The DNS part
 * is omitted entirely when all settings are default and no forced DoH URL is given. The options
 * helper fixes every other field, so each test varies only the DNS input.
 */
package win.nextbit.anynetgo.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import win.nextbit.anynetgo.shared.config.ConfigOptions
import win.nextbit.anynetgo.shared.config.CustomRule
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.ForeignDnsPreset
import win.nextbit.anynetgo.shared.config.FrontProxy
import win.nextbit.anynetgo.shared.config.TunStack
import win.nextbit.anynetgo.shared.config.regionRoutingFor

/** The connect options become the WireOptions the core receives. */
class ConfigWireTest {
    /**
     * Region "CN" expands to the geoip-cn and geosite-cn rule sets, and the expected wire value
     * below relies on that.
     */
    private fun options(dns: DnsSettings, forceDoh: String?) = ConfigOptions(
        selectedNodeTag = null,
        region = regionRoutingFor("CN"),
        customRules = listOf(CustomRule(CustomRule.Kind.DomainSuffix, "example.org", CustomRule.Policy.Direct)),
        localRuleSets = mapOf("geoip-cn" to "/rs/geoip-cn.srs"),
        urlTestUrl = "http://cp.example/generate_204",
        dns = dns.toDnsOptions(forceDoh),
        tunStack = TunStack.GVisor,
        urlTestToleranceMs = 80,
        multiplexEnabled = true,
        ipv6Enabled = true,
        frontProxy = FrontProxy(true, FrontProxy.Type.Http, "proxy.example", 8080, "u", "p"),
        lanSharePort = 7890,
        systemProxyPort = 16101,
        logLevel = "debug",
    )

    @Test
    fun `every option reaches the wire, by name`() {
        // Surrounding spaces in both server strings are trimmed on the wire.
        val dns = DnsSettings(ForeignDnsPreset.Custom, " https://dns.example/q ", DnsSettings.DomesticMode.CUSTOM, " 223.5.5.5 ")
        val wire = options(dns, "https://doh.example/dns-query").toWire()
        // The null node tag goes out as "", and the forced DoH URL is the first field of WireDns.
        val expected = WireOptions(
            selectedNodeTag = "",
            region = WireRegion(listOf("geoip-cn", "geosite-cn"), "geosite-cn"),
            customRules = listOf(WireCustomRule("DomainSuffix", "example.org", "Direct")),
            localRuleSets = mapOf("geoip-cn" to "/rs/geoip-cn.srs"),
            urlTestUrl = "http://cp.example/generate_204",
            dns = WireDns("https://doh.example/dns-query", "Custom", "https://dns.example/q", false, "223.5.5.5"),
            tunStack = "GVisor", urlTestToleranceMs = 80, multiplexEnabled = true, ipv6Enabled = true,
            frontProxy = WireFrontProxy(true, "Http", "proxy.example", 8080, "u", "p"),
            lanSharePort = 7890, systemProxyPort = 16101, logLevel = "debug",
        )
        assertEquals(expected, wire)
    }

    @Test
    fun `domestic DNS modes map to the system flag and input, and all-default DNS is left to the core`() {
        // SYSTEM domestic mode sends the system flag with empty input.
        val system = options(DnsSettings(domesticMode = DnsSettings.DomesticMode.SYSTEM), null).toWire().dns!!
        assertEquals(true to "", system.domesticSystem to system.domesticInput)
        val template = options(DnsSettings(foreignPreset = ForeignDnsPreset.Google), null).toWire().dns!!
        assertEquals(Triple("Google", false, ""), Triple(template.foreignPreset, template.domesticSystem, template.domesticInput))
        // Default DNS sends nothing. A forced DoH URL alone is still enough to make the DNS block
        // present.
        assertNull(options(DnsSettings(), null).toWire().dns)
        assertEquals("https://doh.example", options(DnsSettings(), "https://doh.example").toWire().dns!!.forceDoh)
    }
}
