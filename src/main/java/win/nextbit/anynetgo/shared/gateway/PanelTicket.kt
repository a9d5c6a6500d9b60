package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/** 管理后台的地址与一次性票据。 */
@Serializable
data class PanelTicket(val url: String, val ticket: String)
