/*
 * Holds the domestic DNS choice type that DnsSettings converts into and DnsOptions carries.
 */
package win.nextbit.anynetgo.shared.config

object SingBoxConfigParser {
    /** 国内 DNS:配置模板自带的、系统 DNS,或用户填写的服务器。 */
    sealed interface DomesticDNS {
        object Template : DomesticDNS
        object System : DomesticDNS
        data class Custom(val input: String) : DomesticDNS
    }
}
