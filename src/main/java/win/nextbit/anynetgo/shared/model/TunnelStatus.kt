package win.nextbit.anynetgo.shared.model

/** 隧道状态。 */
enum class TunnelStatus { Off, Connecting, On, Disconnecting }
