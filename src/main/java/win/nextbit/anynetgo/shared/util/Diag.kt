/*
 * Global diagnostic switch; log prints to stdout only while enabled, building the message lazily.
 */
package win.nextbit.anynetgo.shared.util

/** 诊断日志开关；关闭时 [log] 不求值。 */
object Diag {
    @Volatile var enabled: Boolean = false

    fun log(msg: () -> String) {
        if (enabled) println(msg())
    }
}
