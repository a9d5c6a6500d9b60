/*
 * Holds a subscription as parsed from the gateway; traffic fields default to 0.
 */
package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/** 账号的订阅:套餐、到期时间(秒)与流量(字节);[email] 为服务端给的账号名。 */
@Serializable
data class Subscription(val plan: String, val expiresAt: Long, val usedBytes: Long = 0, val totalBytes: Long = 0, val email: String = "") {
    /**
     * Expiry is inclusive: expiresAt equal to the current second already counts as expired.
     */
    fun isExpired(nowEpochSeconds: Long): Boolean = expiresAt <= nowEpochSeconds
}
