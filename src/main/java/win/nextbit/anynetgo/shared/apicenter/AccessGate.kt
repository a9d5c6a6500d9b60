/*
 * Decides whether a platform code may be used: freshCachedDecision answers from the cache with no
 * network, while evaluate asks the API center and updates both the cache and result. Only Allowed
 * decisions are cached; a Blocked answer deletes the stored entry, while an unreachable center
 * leaves it in place.
 */
package win.nextbit.anynetgo.shared.apicenter

import kotlinx.coroutines.CancellationException

/** 门闸:平台码经 API 中心准入;放行结果缓存在 [store],有效期内免联网。 */
class AccessGate(private val client: ApiCenterClient, private val store: ApiStore) {
    sealed interface Decision {
        data class Unreachable(val reason: String) : Decision
        data class Blocked(val reason: String) : Decision
        object Allowed : Decision

        /** 未放行的原因;放行为 null。 */
        val deniedReason: String?
            get() = when (this) {
                is Unreachable -> reason
                is Blocked -> reason
                Allowed -> null
            }

        /** 暂时性(不可达),稍后可重试。 */
        val isTransient: Boolean get() = this is Unreachable
    }

    /** 最近一次放行的缓存条目。 */
    @Volatile var result: ApiStore.Entry? = null
        private set

    fun freshCachedDecision(code: String, nowSec: Long): Decision? {
        // Example: fetchedAt 1000 with ttl 600 stays fresh through nowSec 1599; at 1600 this
        // returns null.
        val entry = store.load(code)?.takeIf { nowSec < it.fetchedAt + it.ttl } ?: return null
        result = entry
        return Decision.Allowed
    }

    suspend fun evaluate(code: String, nowSec: Long): Decision {
        val access = try {
            client.access(code)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return Decision.Unreachable("无法连接服务器，请稍后重试")
        }
        if (!access.allowed) {
            store.remove(code)
            return Decision.Blocked(access.reason ?: "识别码不可用")
        }
        val entry = ApiStore.Entry(access.apis, access.ttl, nowSec)
        store.save(code, entry)
        result = entry
        return Decision.Allowed
    }
}
