/*
 * Exposes tunnel state as StateFlows that the platform pushes. Observers always hold the latest
 * status, traffic, latencies, group selections, logs, uptime and degraded flag. Commands steer
 * outbound groups and the clash mode.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.StateFlow
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus

/** 隧道控制：状态与数据由平台实现推送。 */
interface TunnelController {
    val status: StateFlow<TunnelStatus>
    val traffic: StateFlow<TrafficStats?>
    val latencies: StateFlow<Map<String, Int>>
    val groups: StateFlow<Map<String, String>>
    val logs: StateFlow<List<String>>
    val connectedSeconds: StateFlow<Long>
    val degraded: StateFlow<Boolean>

    fun urlTest(group: String)
    fun selectOutbound(group: String, tag: String)
    fun setClashMode(mode: String)

    /** 毫秒，失败 -1。 */
    suspend fun tcpLatency(host: String, port: Int, timeoutMs: Int): Int

    /** 毫秒，失败 -1。 */
    suspend fun icmpLatency(host: String, timeoutMs: Int): Int
}
