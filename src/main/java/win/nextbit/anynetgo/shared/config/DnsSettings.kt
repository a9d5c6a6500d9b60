/*
 * Stores the user's DNS choices in serializable form and converts them into the DnsOptions a
 * connection uses.
 */
package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.Serializable

/** 用户的 DNS 设置:国外 DNS(预设或自填)与国内 DNS(配置模板、系统或自填)。 */
@Serializable
data class DnsSettings(
    val foreignPreset: ForeignDnsPreset = ForeignDnsPreset.Cloudflare,
    val foreignCustom: String = "",
    val domesticMode: DomesticMode = DomesticMode.TEMPLATE,
    val domesticCustom: String = "",
) {
    enum class DomesticMode { TEMPLATE, SYSTEM, CUSTOM }

    /** 交给内核的 DNS 选项;全为默认且无强制 DoH 时为 null(内核用配置模板自带的 DNS)。 */
    fun toDnsOptions(forceDohServer: String?): DnsOptions? {
        // Equality with a fresh default instance checks all four fields at once; any change, or a
        // DoH server, yields options.
        if (this == DnsSettings() && forceDohServer == null) return null
        val domestic = when (domesticMode) {
            DomesticMode.TEMPLATE -> SingBoxConfigParser.DomesticDNS.Template
            DomesticMode.SYSTEM -> SingBoxConfigParser.DomesticDNS.System
            DomesticMode.CUSTOM -> SingBoxConfigParser.DomesticDNS.Custom(domesticCustom.trim())
        }
        // Trimming happens only here, so stored values keep whatever whitespace the user typed.
        return DnsOptions(forceDohServer, foreignPreset, foreignCustom.trim(), domestic)
    }
}
