package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/** 账号的订阅:套餐、到期时间(秒)与流量(字节)。 */
@Serializable
data class Subscription(val plan: String, val expiresAt: Long, val usedBytes: Long = 0, val totalBytes: Long = 0) {
    fun isExpired(nowEpochSeconds: Long): Boolean = expiresAt <= nowEpochSeconds
}
