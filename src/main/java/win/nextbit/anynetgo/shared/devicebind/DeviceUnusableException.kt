package win.nextbit.anynetgo.shared.devicebind

/** 本机设备不可用的终态错误；[message] 可直接给用户看。 */
class DeviceUnusableException(message: String) : Exception(message)
