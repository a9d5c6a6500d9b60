package win.nextbit.anynetgo.shared.config

object SingBoxConfigParser {
    /** 国内 DNS：系统 DNS，或用户填写的服务器。 */
    sealed interface DomesticDNS {
        object System : DomesticDNS
        data class Custom(val input: String) : DomesticDNS
    }
}
