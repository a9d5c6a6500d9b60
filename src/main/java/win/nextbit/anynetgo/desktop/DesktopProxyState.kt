/*
 * Holds the desktop proxy mode and port as observable flows; the mode is loaded from the key-value
 * store at construction and written back by setMode, while the port lives only in memory.
 */
package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * 桌面端代理**纯状态**：
 *  - 代理模式胶囊：系统代理 / TUN（持久化）
 *  - 代理端口
 */
class DesktopProxyState(private val kv: KeyValueStore) {
    /** true=系统代理模式，false=TUN 模式（未保存过时为系统代理）。 */
    private val _systemProxy = MutableStateFlow(kv.getString(K_MODE) != MODE_TUN)
    val systemProxy: StateFlow<Boolean> = _systemProxy.asStateFlow()

    /** 代理端口，初始为 0。 */
    val activePort = MutableStateFlow(0)

    /**
     * Updates observers first, then persists; on the next load any stored value other than "tun",
     * including none, restores system proxy mode.
     */
    fun setMode(systemProxyOn: Boolean) {
        _systemProxy.value = systemProxyOn
        kv.putString(K_MODE, if (systemProxyOn) MODE_SYSTEM else MODE_TUN)
    }

    fun isSystemProxy(): Boolean = _systemProxy.value

    companion object {
        private const val K_MODE = "anynetgo.proxyMode"
        private const val MODE_SYSTEM = "systemProxy"
        private const val MODE_TUN = "tun"
    }
}
