package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.combine
import win.nextbit.anynetgo.shared.model.TunnelStatus

class ProxyWatchAction(
    private val controller: DesktopTunnelController,
    private val proxyState: DesktopProxyState,
) {
    suspend operator fun invoke() {
        val systemProxy = currentPlatform.systemProxy
        // Clear a proxy of ours left over from an earlier run before the first collector tick.
        if (systemProxy.isOurProxyActive()) systemProxy.clearProxy()
        // Tracks our own setProxy so clearProxy runs only after we set one, not on every Off tick
        // and not at exit when the proxy is the user's own.
        var proxySet = false
        // Blocks exit for at most about 1.5 s of disconnect; any failure is swallowed so shutdown
        // continues.
        Runtime.getRuntime().addShutdownHook(
            Thread {
                if (proxySet) systemProxy.clearProxy()
                if (controller.status.value != TunnelStatus.Off) {
                    runCatching { runBlocking { controller.disconnectAndAwaitOff(1_500L) } }
                }
            }
        )
        combine(controller.status, proxyState.activePort) { s, port -> s to port }.collect { (s, port) ->
            when {
                s == TunnelStatus.On && port > 0 -> {
                    systemProxy.setProxy(port)
                    proxySet = true
                }
                (s == TunnelStatus.Off || port == 0) && proxySet -> {
                    systemProxy.clearProxy()
                    proxySet = false
                }
            }
        }
    }
}
