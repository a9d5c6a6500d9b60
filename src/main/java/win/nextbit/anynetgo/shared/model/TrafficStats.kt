package win.nextbit.anynetgo.shared.model

/** 内核推送的流量快照：速率为字节/秒，累计为字节。 */
data class TrafficStats(
    val uplink: Long,
    val downlink: Long,
    val uplinkTotal: Long,
    val downlinkTotal: Long,
    val memory: Long,
    val goroutines: Int,
    val connectionsIn: Int,
    val connectionsOut: Int,
)
