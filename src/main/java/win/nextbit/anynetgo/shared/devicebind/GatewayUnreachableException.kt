package win.nextbit.anynetgo.shared.devicebind

/** 网关候选表上没有可用的网关。 */
class GatewayUnreachableException(val detail: String) : Exception(detail)
