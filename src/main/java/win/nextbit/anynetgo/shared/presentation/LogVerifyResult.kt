package win.nextbit.anynetgo.shared.presentation

/** 日志密码校验结果。 */
enum class LogVerifyResult { Ok, WrongPassword, Unreachable }
