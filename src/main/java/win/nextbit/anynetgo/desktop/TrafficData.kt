package win.nextbit.anynetgo.desktop

import kotlinx.serialization.Serializable

/** 内核的流量推送：速率为字节/秒，累计为字节。 */
@Serializable
data class TrafficData(
    val uplink: Long = 0,
    val downlink: Long = 0,
    val uplinkTotal: Long = 0,
    val downlinkTotal: Long = 0,
    val memory: Long = 0,
    val connectionsIn: Int = 0,
    val connectionsOut: Int = 0,
)
