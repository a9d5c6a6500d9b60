/*
 * Bridges tunnel controls to a kernel over an IPC transport and mirrors what the kernel pushes
 * into StateFlows for the UI. Fire-and-forget commands go through send. Calls that need an answer
 * put a CompletableDeferred in pending under a fresh id from ids, and the read loop started by
 * ensureTransport completes it in handle. Config changes go through sendConfig, which runs them
 * one at a time under KernelGate, retries with backoff and gives up once configGen moves on. Every
 * transport failure ends in onTransportBroken, which drops the handle, fails all waiters and
 * reconnects in the background.
 */
package win.nextbit.anynetgo.desktop

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.TunnelController

/**
 * 桌面端的 [TunnelController]：所有操作透传为内核 IPC 请求，
 * 状态/流量/延迟等数据由内核流式推送后在此本地聚合，供 UI 响应式订阅。
 *
 * 需要结果的请求按 id 关联：响应映射回各自的调用方。
 */
class DesktopTunnelController(
    private val openTransport: () -> IpcTransport,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : TunnelController {
    private val _status = MutableStateFlow(TunnelStatus.Off); override val status: StateFlow<TunnelStatus> = _status.asStateFlow()
    private val _traffic = MutableStateFlow<TrafficStats?>(null); override val traffic: StateFlow<TrafficStats?> = _traffic.asStateFlow()
    /**
     * Replaced wholesale on each groups event, together with _groups, so both always come from the
     * same update.
     */
    private val _latencies = MutableStateFlow<Map<String, Int>>(emptyMap()); override val latencies: StateFlow<Map<String, Int>> = _latencies.asStateFlow()
    private val _groups = MutableStateFlow<Map<String, String>>(emptyMap()); override val groups: StateFlow<Map<String, String>> = _groups.asStateFlow()
    /**
     * Capped at MAX_LOG_LINES in handle; the oldest lines fall off first.
     */
    private val _logs = MutableStateFlow<List<String>>(emptyList()); override val logs: StateFlow<List<String>> = _logs.asStateFlow()
    // 已连接时长（秒），Off 时归零
    internal val _connectedSeconds = MutableStateFlow(0L); override val connectedSeconds: StateFlow<Long> = _connectedSeconds.asStateFlow()
    // 内核报告的降级状态，仅用于提示
    private val _degraded = MutableStateFlow(false); override val degraded: StateFlow<Boolean> = _degraded.asStateFlow()

    /**
     * ignoreUnknownKeys lets the kernel add fields without breaking decoding; isLenient accepts
     * JSON that is not strictly formed.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Shared by every outgoing envelope (subscribe, fire-and-forget and tracked requests), and
     * incrementAndGet runs before use, so the first id is 101 and no two requests in one process
     * share an id.
     */
    internal val ids = AtomicLong(100L)
    /**
     * Holds only tracked requests. An entry leaves when handle gets its response, in the finally
     * of sendOnce or request, or when onTransportBroken drains everything.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonElement?>>()

    /** 配置下发失败时的提示回调，由宿主接到 UI（toast/对话框）。 */
    @Volatile var onError: ((String) -> Unit)? = null

    /** 设备证书被服务端吊销回调（内核返回 device_revoked，独立于 [onSessionExpired]），参数为详情。 */
    @Volatile var onDeviceRevoked: ((String) -> Unit)? = null

    /** 设备名额已满回调（内核返回 EXIT_DEVICE_LIMIT 标记）。 */
    @Volatile var onDeviceLimit: (() -> Unit)? = null

    /** 设备私钥缺失回调（内核返回 EXIT_NO_DEVICE_KEY 标记）。 */
    @Volatile var onNoDeviceKey: (() -> Unit)? = null

    /** 会话失效回调（内核返回 session_expired）。 */
    @Volatile var onSessionExpired: (() -> Unit)? = null

    /** 网关不可达回调（内核返回 gateway_unreachable），参数为详情。 */
    @Volatile var onGatewayUnreachable: ((String) -> Unit)? = null

    /**
     * Null means no open connection. Only ensureTransport sets it; failures and resetTransport
     * clear it.
     */
    @Volatile internal var transport: IpcTransport? = null

    /**
     * 重连链路是否正在自愈。
     * [onTransportBroken] 可在极短窗口内被并发调用(首个失败请求与响应读循环
     * 都会触发),不加锁会启动两条重连协程、Off 刷两次。
     */
    @Volatile private var reconnecting = false

    init {
        // 按状态计时：On 时每秒累加，Off 时归零；状态变化时 collectLatest 取消上一轮计时。
        scope.launch {
            status.collectLatest { s ->
                if (s == TunnelStatus.Off) _connectedSeconds.value = 0L
                if (s == TunnelStatus.On) {
                    while (true) {
                        delay(1_000)
                        // Only Off resets the count, so a pass through Connecting or Disconnecting
                        // (for example a reload) pauses the count, and it resumes from the same
                        // value on the next On.
                        _connectedSeconds.value += 1
                    }
                }
            }
        }
    }

    /**
     * 配置下发代际：disconnect 与每次 [sendConfig] 递增；
     * 被新操作顶替的在途发送据此自撤。
     */
    internal val configGen = AtomicLong(0)

    /** 以完整配置 JSON 启动隧道，随后对账状态。 */
    fun connect(configJson: String) {
        // Set before the write so the UI reacts at once; the real state later arrives from status
        // events or the reconcile polls.
        _status.value = TunnelStatus.Connecting
        send("connect", JsonObject(mapOf("config" to JsonPrimitive(configJson))))
        scheduleReconcile()
    }

    /**
     * Bumping the generation makes any in-flight sendConfig stop retrying and skip failStatus, so
     * a late connectSecure failure cannot overwrite this disconnect.
     */
    fun disconnect() { configGen.incrementAndGet(); send("disconnect", null) }

    /**
     * 发送 disconnect 并等待状态变为 Off；写入失败时丢弃句柄再试一次。
     * 返 true=已确认收口(Off)。
     */
    suspend fun disconnectAndAwaitOff(timeoutMs: Long): Boolean {
        if (_status.value == TunnelStatus.Off) return true
        repeat(2) {
            // If no connection can be opened, this returns false at once without a second try.
            val t = runCatching { withContext(Dispatchers.IO) { ensureTransport() } }
                .getOrElse { return false }
            val wrote = withContext(Dispatchers.IO) {
                // Written directly rather than through send so that a write failure can be seen
                // here. No pending entry is made, so the reply goes through the untracked-response
                // path in handle.
                runCatching { t.write(Envelope(kind = "request", id = ids.incrementAndGet(), method = "disconnect")) }.isSuccess
            }
            if (wrote) {
                // Off can come from a kernel status event or from onTransportBroken after all its
                // reconnect attempts fail.
                val off = withTimeoutOrNull(timeoutMs) { status.first { it == TunnelStatus.Off } }
                return off != null
            }
            // Drops the handle so the second pass opens a fresh one; the old handle is not closed
            // here.
            transport = null
        }
        return false
    }

    /**
     * Unlike connect, this leaves the current status alone until the reconcile polls report it.
     */
    fun reload(configJson: String) {
        send("reload", JsonObject(mapOf("config" to JsonPrimitive(configJson))))
        scheduleReconcile()
    }

    /**
     * 以 [request] 原子启动隧道：经 [KernelGate] 串行发送并分类重试，
     * 失败回 Off。
     */
    fun connectSecure(request: WireRequest) {
        _status.value = TunnelStatus.Connecting
        sendConfig("connectSecure", encodeRequest(request), failStatus = TunnelStatus.Off,
            waitMs = ackWaitMs(request))
    }

    /** 等 ack 时限：由 [KernelContract.guiWaitMs] 按请求截止时间计算，未指定时取默认截止。 */
    private fun ackWaitMs(request: WireRequest): Long =
        KernelContract.guiWaitMs(request.deadlineMs ?: KernelContract.deadlineMs(1))

    /**
     * failStatus is null, so a rejection or running out of retries only shows onError and never
     * moves the status.
     */
    fun reloadSecure(request: WireRequest) {
        // 原子重建：失败时不改状态（永不置 Off）。
        sendConfig("reloadSecure", encodeRequest(request), failStatus = null,
            waitMs = ackWaitMs(request))
    }

    /** 把 [WireRequest] 编码为请求 payload。 */
    private fun encodeRequest(request: WireRequest): JsonObject =
        json.encodeToJsonElement(WireRequest.serializer(), request).jsonObject

    /**
     * 配置类状态改变(connectSecure/reloadSecure)，经 [KernelGate] 串行发送并重试：
     * 暂时性失败退避后重试，期间状态保 Connecting；被新操作顶替(代际失配)即停。
     * Acked 后对账状态；被拒或重试耗尽才回 [failStatus] 并提示。
     */
    private fun sendConfig(method: String, payload: JsonObject, failStatus: TunnelStatus?, waitMs: Long) {
        val gen = configGen.incrementAndGet()   // 进入即占代际，被顶替的发送自撤
        scope.launch(Dispatchers.IO) {
            var lastError = "连接失败,请重试"
            // Backoff after attempts 0, 1 and 2 is 300, 600 and 900 ms. The delay also runs after
            // the last attempt, so at least 1.8 s of backoff passes before the exhausted path,
            // plus up to waitMs for each attempt.
            repeat(CONFIG_SEND_TRIES) { i ->
                val outcome = KernelGate.withGate {
                    // Checked inside the gate because this send may have queued behind another one
                    // that bumped the generation.
                    if (configGen.get() != gen) SendOutcome.Superseded else sendOnce(method, payload, waitMs)
                }
                // 代际失配(被新操作顶替)：停、不终态
                if (outcome == SendOutcome.Superseded || configGen.get() != gen) return@launch
                if (outcome == SendOutcome.Acked) {
                    scheduleReconcile()
                    return@launch
                }
                // 被拒：回 failStatus 并停止重试；可重试类错误再提示
                if (outcome is SendOutcome.Rejected) {
                    failStatus?.let { _status.value = it }
                    // Every rejection reverts to failStatus, but only codes whose disposition is
                    // RETRY show a message; the others are silent.
                    if (KernelContract.ipcDisposition(outcome.error.code) == KernelContract.Disposition.RETRY) {
                        onError?.invoke(outcome.error.message?.takeIf { it.isNotBlank() } ?: "连接失败")
                    }
                    return@launch
                }
                // 暂时性失败：退避后再试
                if (outcome is SendOutcome.Retry) lastError = outcome.reason
                delay(CONFIG_SEND_BACKOFF_MS * (i + 1))
            }
            if (configGen.get() != gen) return@launch  // 代际失配(被新操作顶替)：不终态
            failStatus?.let { _status.value = it }     // 重试耗尽才回
            onError?.invoke(lastError)
        }
    }

    /** 单次发送尝试结果。 */
    internal sealed interface SendOutcome {
        /**
         * Covers a normal response (with or without a payload), a KernelError whose disposition is
         * OK, and the "already connected" message.
         */
        object Acked : SendOutcome
        data class Rejected(val error: KernelError) : SendOutcome
        data class Retry(val reason: String) : SendOutcome
        /**
         * Only sendConfig's gate lambda produces this; sendOnce never returns it.
         */
        object Superseded : SendOutcome
    }

    /** 单次发送并在 [waitMs] 内等待内核应答。 */
    internal suspend fun sendOnce(method: String, payload: JsonObject, waitMs: Long): SendOutcome {
        val id = ids.incrementAndGet()
        // The deferred is registered before the write so that a fast response already finds its id
        // in pending.
        val deferred = CompletableDeferred<JsonElement?>()
        pending[id] = deferred
        return try {
            runCatching {
                ensureTransport().write(
                    Envelope(kind = "request", id = id, method = method, payload = payload),
                )
            }.onFailure { transport = null   // 写失败：丢弃句柄，由调用方重试
            }.isSuccess || return SendOutcome.Retry("连接失败,请重试")
            // await throws KernelError when handle gets an error response and IOException when
            // onTransportBroken drains pending; both are caught below. A timeout gives null, which
            // becomes Retry.
            val acked = withTimeoutOrNull(waitMs) { deferred.await(); true }
            if (acked == true) SendOutcome.Acked else SendOutcome.Retry("内核响应超时")
        } catch (e: KernelError) {
            // already connected 视同已应答
            if (KernelContract.ipcDisposition(e.code) == KernelContract.Disposition.OK ||
                e.message == "already connected") SendOutcome.Acked
            else SendOutcome.Rejected(e)
        } catch (e: IOException) {
            SendOutcome.Retry("与内核的连接中断")
        } finally {
            pending.remove(id)
        }
    }

    /**
     * Fire-and-forget: the status comes back as an untracked response, which handle applies if its
     * payload has a status key.
     */
    fun refreshStatus() = requestStatus()

    /**
     * 仅丢弃并关闭当前 IPC 句柄、**不发 disconnect**；
     * 下次请求时重新建立连接。
     */
    fun resetTransport() {
        // Pending waiters are not failed here. Closing the old handle can make its read loop
        // throw, but onTransportBroken(old) then sees a handle that is no longer current and only
        // closes it.
        val old = transport
        transport = null
        runCatching { old?.close() }
    }

    /**
     * No result reaches the caller; a write failure only triggers onTransportBroken.
     */
    override fun urlTest(group: String) = send("urlTest", JsonObject(mapOf("group" to JsonPrimitive(group))))
    override fun selectOutbound(group: String, tag: String) =
        send("selectOutbound", JsonObject(mapOf("group" to JsonPrimitive(group), "tag" to JsonPrimitive(tag))))

    override fun setClashMode(mode: String) = send("setClashMode", JsonObject(mapOf("mode" to JsonPrimitive(mode))))

    /** TCP 握手延迟（毫秒），失败返回 -1；阻塞 connect 置于 [Dispatchers.IO]。 */
    override suspend fun tcpLatency(host: String, port: Int, timeoutMs: Int): Int = withContext(Dispatchers.IO) {
        runCatching {
            Socket().use { socket ->
                val start = System.nanoTime()
                // InetSocketAddress is built after start is taken, so name resolution counts in
                // the measured time. A timeoutMs of 0 makes connect wait with no limit.
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                ((System.nanoTime() - start) / 1_000_000).toInt()
            }
        }.getOrDefault(-1)
    }

    /** ICMP 可达性延迟（毫秒），不可达或失败返回 -1。 */
    override suspend fun icmpLatency(host: String, timeoutMs: Int): Int =
        withContext(Dispatchers.IO) {
            runCatching {
                // The name is resolved before start, so DNS time is left out, unlike tcpLatency.
                val address = InetAddress.getByName(host)
                val start = System.nanoTime()
                if (address.isReachable(timeoutMs)) ((System.nanoTime() - start) / 1_000_000).toInt() else -1
            }.getOrDefault(-1)
        }

    /** 即发即忘：内核不承诺回执；写失败视为传输层故障。 */
    private fun send(method: String, payload: JsonObject?) {
        scope.launch(Dispatchers.IO) {
            val result = runCatching {
                ensureTransport().write(
                    Envelope(kind = "request", id = ids.incrementAndGet(), method = method, payload = payload)
                )
            }
            // Failures cover both opening and writing, since ensureTransport runs inside
            // runCatching.
            if (result.isFailure) onTransportBroken()
        }
    }

    /**
     * 按 id 挂起等待响应（带超时）。
     * 并发发出安全：每条请求独占一个 id，响应按 id 折返。
     */
    private suspend fun request(
        method: String, payload: JsonObject?, timeoutMs: Long,
        openIfNeeded: Boolean = true,
    ): Result<JsonElement?> {
        val id = ids.incrementAndGet()
        val deferred = CompletableDeferred<JsonElement?>()
        pending[id] = deferred
        return try {
            withContext(Dispatchers.IO) {
                // With openIfNeeded false and no handle, error throws IllegalStateException. The
                // catch below handles it like a write failure and also calls onTransportBroken.
                val t = if (openIfNeeded) ensureTransport() else (transport ?: error("IPC 未建立"))
                t.write(Envelope(kind = "request", id = id, method = method, payload = payload))
            }
            // runCatching turns a KernelError or drain IOException from await into a failed
            // Result. A timeout becomes TimeoutException naming the method.
            withTimeoutOrNull(timeoutMs) { runCatching { deferred.await() } }
                ?: Result.failure(TimeoutException("$method 超时"))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not treated as a transport failure.
            throw e
        } catch (e: Exception) {
            onTransportBroken()   // 写失败视为传输层故障
            Result.failure(e)
        } finally {
            pending.remove(id)
        }
    }

    /**
     * 经现有 IPC 连接请求内核丢弃设备证书（不新建连接）；
     * 未连接时返回 false，否则返回请求是否成功。
     */
    suspend fun dropDeviceCertViaIpc(reauth: Boolean): Boolean {
        if (transport == null) return false
        val payload = if (reauth) JsonObject(mapOf("reauth" to JsonPrimitive(true))) else null
        // Fails with the IllegalStateException from request if the handle was cleared after the
        // check above.
        return request("dropDeviceCert", payload, 35_000L, openIfNeeded = false).isSuccess
    }

    private fun requestStatus() = send("status", null)

    /**
     * 指令即发后的对账：内核为事件驱动、不承诺回执，成功路径亦无回推。
     * 延迟回拉状态收敛终态。
     * 两拍（约 0.5s、2.0s）：单拍可能落在原子 reload 的瞬态值上、
     * 事件又无后继 → 状态挂死。
     */
    private fun scheduleReconcile() {
        // Polls about 0.5 s and 2.0 s after the command.
        scope.launch {
            delay(500)
            requestStatus()
            delay(1_500)
            requestStatus()
        }
    }

    /**
     * 传输层故障的唯一入口：失效句柄、排空全部 pending。
     * 清空而不超时耗尽——丢失的句柄已成死信，等待没有意义。
     * 自愈：后台按递增间隔重连至多 [RECONNECT_TRIES] 次，成功则补拉一次 status，否则收敛 Off。
     * broken 非空→仅当其为现行句柄才失效(防旧句柄误毁新连接)。
     */
    private fun onTransportBroken(broken: IpcTransport? = null) {
        // A stale handle, such as one replaced by resetTransport or by a reconnect, is only
        // closed; the current handle and pending are left alone.
        if (broken != null && broken !== transport) { runCatching { broken.close() }; return }
        transport = null
        // Snapshot first, then clear, so waiters fail with IOException: sendOnce maps that to
        // Retry and request returns a failed Result.
        val orphaned = pending.values.toList()
        pending.clear()
        orphaned.forEach { it.completeExceptionally(IOException("IPC 连接已断开")) }
        // 已有重连协程在跑则不再另起
        if (reconnecting) return
        reconnecting = true
        scope.launch {
            try {
                repeat(RECONNECT_TRIES) { attempt ->
                    delay(400L * (attempt + 1))
                    // A successful ensureTransport has already opened a new handle, subscribed and
                    // started its read loop; one status poll then brings the state back in line.
                    if (runCatching { ensureTransport() }.isSuccess) { requestStatus(); return@launch }
                }
                // 重连均失败：收敛为 Off
                _status.value = TunnelStatus.Off
                _degraded.value = false
            } finally {
                // Cleared in finally, so a later failure can start a new reconnect even if this
                // coroutine is cancelled.
                reconnecting = false
            }
        }
    }

    internal fun ensureTransport(): IpcTransport {
        // An existing handle is returned as is; only a null handle opens a new one.
        transport?.let { return it }
        val t = openTransport()
        transport = t
        // 新连接先订阅内核推送事件
        t.write(Envelope(kind = "request", id = ids.incrementAndGet(), method = "subscribe"))
        scope.launch(Dispatchers.IO) {
            try {
                // One loop per handle; it ends only when read or handle throws.
                while (true) handle(t.read())
            } catch (e: Exception) {
                onTransportBroken(t)   // 读循环出错：只失效本句柄并自愈
            }
        }
        return t
    }

    private fun handle(env: Envelope) {
        if (env.kind == "response") {
            // Removing the entry means a second response with the same id falls through to the
            // untracked path.
            val deferred = pending.remove(env.id)
            if (deferred != null) {
                if (env.error != null) {
                    // Callbacks are launched in scope so host code does not block the read loop.
                    if (env.code == KernelContract.EXIT_SESSION_EXPIRED.tag) scope.launch { onSessionExpired?.invoke() }
                    if (env.code == KernelContract.EXIT_REVOKED.tag) env.detail.orEmpty().let { d -> scope.launch { onDeviceRevoked?.invoke(d) } }
                    if (env.code == KernelContract.EXIT_GATEWAY_UNREACHABLE.tag) env.detail.orEmpty().let { d -> scope.launch { onGatewayUnreachable?.invoke(d) } }
                    // 退出码语义：名额满 / 缺设备私钥
                    when (env.code) {
                        KernelContract.EXIT_DEVICE_LIMIT.tag -> scope.launch { onDeviceLimit?.invoke() }
                        KernelContract.EXIT_NO_DEVICE_KEY.tag -> scope.launch { onNoDeviceKey?.invoke() }
                    }
                    // sendOnce and request turn this KernelError into Acked, Rejected or a failed
                    // Result.
                    deferred.completeExceptionally(KernelError(env.error, env.code, env.detail))
                }
                else deferred.complete(env.payload)
                return
            }
            // 未跟踪的响应：报错则补拉状态，携带 status 的则直接应用。
            if (env.error != null) {
                // 已 Off 时不必补拉
                System.err.println("[DesktopTunnelController] request #${env.id} failed: ${env.error}")
                if (_status.value != TunnelStatus.Off) requestStatus()
                return
            }
            // Untracked responses whose payload is not an object are ignored.
            val data = env.payload as? JsonObject ?: return
            if ("status" in data) {
                // Decode failures are swallowed here. In the event branch below they are not
                // caught, so they end the read loop and go through onTransportBroken.
                runCatching { json.decodeFromJsonElement(StatusEvent.serializer(), data) }
                    .getOrNull()?.let { applyStatus(it) }
            }
            return
        }
        // Kinds other than response and event are dropped.
        if (env.kind != "event") return
        val data = env.payload ?: return
        when (env.event) {
            "groups" -> {
                val update = json.decodeFromJsonElement(GroupsData.serializer(), data)
                _groups.value = update.groups
                _latencies.value = update.latencies
            }
            "traffic" -> _traffic.value = json.decodeFromJsonElement(TrafficData.serializer(), data).toStats()
            "status" -> applyStatus(json.decodeFromJsonElement(StatusEvent.serializer(), data))
            "log" -> {
                val line = json.decodeFromJsonElement(LogData.serializer(), data)
                // For example, with 2000 lines stored, adding one drops the oldest and keeps 2000.
                _logs.update { (it + line.line).takeLast(MAX_LOG_LINES) }
            }
        }
    }

    private fun applyStatus(event: StatusEvent) {
        // toStatus maps any unknown status string to Off.
        _status.value = toStatus(event.status)
        _degraded.value = event.degraded
    }

    private fun toStatus(s: String): TunnelStatus = when (s) {
        "connecting" -> TunnelStatus.Connecting
        "connected" -> TunnelStatus.On
        "stopping" -> TunnelStatus.Disconnecting
        else -> TunnelStatus.Off
    }

    /**
     * Arguments are passed by position, so their order must follow the TrafficStats constructor.
     */
    private fun TrafficData.toStats() = TrafficStats(
        uplink, downlink,
        uplinkTotal, downlinkTotal,
        memory, 0,
        connectionsIn, connectionsOut,
    )

    companion object {
        private const val MAX_LOG_LINES = 2000
        private const val RECONNECT_TRIES = 3
        private const val CONFIG_SEND_TRIES = 3
        private const val CONFIG_SEND_BACKOFF_MS = 300L
    }
}
