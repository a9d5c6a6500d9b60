package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/** 登录会话:[token] 用于网关与内核,[subToken] 用于订阅。 */
@Serializable
data class Session(val token: String, val subToken: String)
