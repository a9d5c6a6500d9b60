/*
 * Manages a helper executable on the desktop: it finds the binary in a fixed order of locations,
 * starts one long-lived instance bound to a Unix socket, and runs short-lived subcommands of the
 * same binary to list nodes and probe connectivity. The long-lived instance is tracked in the
 * shared volatile process field, and ensureRunning is synchronized so concurrent callers cannot
 * spawn it twice. listNodes and probe each build the same JSON request envelope, pass it to the
 * child's stdin through OneShotProc.run, and decode stdout only on exit code 0. Non-zero exits are
 * mapped through OneShotExit into callbacks, and listNodes turns them into exceptions only after
 * its parse step has finished.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.channels.SocketChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.devicebind.DeviceUnusableException
import win.nextbit.anynetgo.shared.devicebind.GatewayUnreachableException
import win.nextbit.anynetgo.shared.net.AppUserAgent
import win.nextbit.anynetgo.shared.presentation.NodeListData

/**
 * desktop 侧 anynetgo-daemon 生命周期：
 *  1. [ensureRunning]：清残留进程后 spawn daemon，并轮询 socket 探活至就绪；
 *  2. [listNodes]：经 daemon 的 listnodes 子命令拉节点列表；
 *  3. [probe]：经 daemon 的 probe 子命令（可选 icmp）测连通。
 *
 * listNodes / probe 的一般失败降级返回 null；listNodes 在 daemon 非 0 退出时
 * 经 [OneShotExit.classify] 分类回调，并抛出 [DeviceUnusableException] /
 * [GatewayUnreachableException]。
 */
object MacDaemon {

    /**
     * Handle to the daemon spawned by ensureRunning. It is volatile so another thread's liveness
     * check sees the latest assignment, and it is null until a spawn succeeds or after a spawn
     * fails.
     */
    @Volatile private var process: Process? = null

    /**
     * daemon 就绪探活次数上限：READY_PROBES × PROBE_INTERVAL_MS（6s），
     * 一旦连通立即返回。
     */
    private const val READY_PROBES = 60

    /**
     * spawn daemon + 轮询探活就绪（[READY_PROBES] × [PROBE_INTERVAL_MS]＝6s）。已在跑
     * （持有进程存活）不重复拉起；6s 后仍不通只打 warn。找不到二进制只记日志、不抛。
     */
    @Synchronized
    fun ensureRunning(socketPath: String) {
        // Only a live child spawned by this object counts as running; a daemon started any other
        // way is not seen here.
        if (process?.isAlive == true) return
        // Cleanup has to come before spawning, otherwise the pkill pattern would also match the
        // new child's command line.
        killStale()
        val bin = locateBinary() ?: run {
            System.err.println("[MacDaemon] anynetgo-daemon binary not found (bundle / \$ANYNETGO_DAEMON / /tmp)")
            return
        }
        // Passed as --base; the mkdirs result is ignored, so a directory that already exists is
        // accepted.
        val base = File(desktopBaseDir(), "kernel").apply { mkdirs() }
        // --parent 把本进程 PID 传给 daemon。
        val ppid = ProcessHandle.current().pid()
        // Both output streams are discarded, so the child never waits on an unread pipe. A start
        // failure leaves process null and skips the readiness loop.
        process = runCatching {
            ProcessBuilder(bin.path, "--socket", socketPath, "--base", base.path, "--parent", ppid.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.onFailure { System.err.println("[MacDaemon] spawn failed: ${it.message}") }.getOrNull()

        if (process != null) {
            // Up to 60 attempts, 100 ms apart, all while holding this object's monitor. For
            // example, a socket that first accepts on the 5th attempt returns after about 400 ms
            // of sleep; the return leaves ensureRunning and skips the warning.
            repeat(READY_PROBES) {
                if (probeConnectable(socketPath)) { println("[MacDaemon] daemon ready → $socketPath"); return }
                Thread.sleep(PROBE_INTERVAL_MS)
            }
            System.err.println("[MacDaemon] daemon not accepting after 6s → $socketPath")
        }
    }

    /** 真探活（NIO SocketChannel）：connect 到 daemon 的 unix socket 成功即通。 */
    private fun probeConnectable(socketPath: String): Boolean = runCatching {
        // Opening the channel performs the connect and use closes it at once. Any exception, such
        // as a missing socket file or a refused connection, becomes false.
        SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).use { true }
    }.getOrDefault(false)

    /** 探活间隔。 */
    private const val PROBE_INTERVAL_MS = 100L

    /** daemon 二进制路径，找不到为 null。 */
    fun daemonPath(): String? = locateBinary()?.path

    /**
     * 经 daemon listnodes 子命令拉节点列表。
     *
     * daemon 非 0 退出时经 [OneShotExit.classify] 分类并触发对应回调，随后抛出
     * [DeviceUnusableException]（终态错误）或 [GatewayUnreachableException]（网关不可达）。
     * 找不到二进制、子进程无结果、解析异常时返回 null。成功时把 daemon 返回的
     * 非空网关交给 [onWorkingGateway]。
     */
    suspend fun listNodes(
        gateways: List<String>,
        token: String,
        onRevoked: (String) -> Unit = {},
        onDeviceLimit: () -> Unit = {},
        onNoDeviceKey: () -> Unit = {},
        onSessionExpired: () -> Unit = {},
        onWorkingGateway: (String) -> Unit = {},
    ): NodeListData? = withContext(Dispatchers.IO) {
        // Each call launches a separate one-shot process of the binary; it does not talk to the
        // long-lived daemon over its socket.
        val bin = locateBinary() ?: run {
            System.err.println("[MacDaemon] anynetgo-daemon not found for listnodes"); return@withContext null
        }
        // The same deadline goes into the request and, through guiWaitMs, into how long this side
        // waits for the child.
        val deadlineMs = KernelContract.deadlineMs(gateways.size)
        // 终态错误与网关不可达详情，在结果解析完成后再抛出。
        var terminal: String? = null
        // These are assigned inside runCatching and thrown outside it, so getOrNull cannot turn
        // them into null.
        var unreachable: String? = null
        // gateway carries the first entry, or null for an empty list, alongside the full list.
        val request = WireEnvelopeRequest(
            gateway = gateways.firstOrNull(),
            gateways = gateways,
            token = token,
            ua = AppUserAgent.value,
            deadlineMs = deadlineMs,
        )
        // 请求以 JSON 经 stdin 交给 daemon。
        val stdinBytes = json.encodeToString(WireEnvelopeRequest.serializer(), request).toByteArray(Charsets.UTF_8)
        // A null result here ends the call with null before any classification takes place.
        val result = OneShotProc.run(
            listOf(bin.path, "listnodes"),
            stdinBytes,
            "MacDaemon.listnodes",
            KernelContract.guiWaitMs(deadlineMs),
        ) ?: return@withContext null
        val data = runCatching {
            if (result.exit != 0) {
                // exit 为 null 表示超时，此时不做分类。
                val failure = result.exit?.let { OneShotExit.classify(it, result.err) }
                // Only GatewayUnreachable records a detail. The other failures fire their
                // callback, and null (a timeout or an unclassified code) fires nothing.
                when (failure) {
                    is OneShotExit.Failure.Revoked -> onRevoked(failure.reason)
                    OneShotExit.Failure.DeviceLimit -> onDeviceLimit()
                    OneShotExit.Failure.NoDeviceKey -> onNoDeviceKey()
                    OneShotExit.Failure.SessionExpired -> onSessionExpired()
                    is OneShotExit.Failure.GatewayUnreachable -> unreachable = failure.detail
                    null -> Unit
                }
                // This runs for every failing exit, including GatewayUnreachable, so whenever
                // terminalMessage yields a message, the DeviceUnusableException below wins over
                // the unreachable detail.
                terminal = if (result.exit == null) OneShotProc.TIMEOUT_MESSAGE else OneShotExit.terminalMessage(failure)
                System.err.println("[MacDaemon] listnodes exit ${result.exit ?: "超时"}: ${result.err.trim()}")
                null
            } else {
                // Decode errors reach onFailure and yield null; ignoreUnknownKeys lets extra
                // fields through.
                val wire = json.decodeFromString(WireNodeList.serializer(), result.out)
                println("[MacDaemon] listnodes ok: ${wire.nodes.size} 个节点,网关 ${wire.gateway ?: "-"}")
                // A missing or blank gateway is not reported to onWorkingGateway.
                wire.gateway?.takeIf { it.isNotBlank() }?.let(onWorkingGateway)
                wire.toNodeListData()
            }
        }.onFailure { System.err.println("[MacDaemon] listnodes failed: ${it.message}") }.getOrNull()
        // Checked before unreachable, so a terminal message takes precedence; data is returned
        // only when neither is set.
        terminal?.let { throw DeviceUnusableException(it) }
        unreachable?.let { throw GatewayUnreachableException(it) }
        data
    }

    /**
     * 经 daemon probe 子命令（[icmp] 为 true 时追加 icmp）测连通，返回 daemon 输出的
     * 名称 → 整数映射。daemon 非 0 退出时若能解出吊销原因则回调 [onRevoked]；
     * 所有失败都返回 null。
     */
    suspend fun probe(
        gateways: List<String>, token: String, icmp: Boolean, onRevoked: (String) -> Unit = {},
        exe: File? = locateBinary(), tag: String = "MacDaemon.probe",
    ): Map<String, Int>? =
        withContext(Dispatchers.IO) {
            // exe defaults to a fresh locateBinary() call on each invocation, and callers may pass
            // another binary together with its own log tag.
            val bin = exe ?: run {
                System.err.println("[MacDaemon] anynetgo-daemon not found for probe"); return@withContext null
            }
            val deadlineMs = KernelContract.deadlineMs(gateways.size)
            // With icmp the argument list becomes [binary path, probe, icmp]; otherwise it stops
            // after probe.
            val args = if (icmp) listOf(bin.path, "probe", "icmp") else listOf(bin.path, "probe")
            val request = WireEnvelopeRequest(
                gateway = gateways.firstOrNull(),
                gateways = gateways,
                token = token,
                ua = AppUserAgent.value,
                deadlineMs = deadlineMs,
            )
            val stdinBytes = json.encodeToString(WireEnvelopeRequest.serializer(), request).toByteArray(Charsets.UTF_8)
            val result = OneShotProc.run(
                args,
                stdinBytes,
                tag,
                KernelContract.guiWaitMs(deadlineMs),
            ) ?: return@withContext null
            runCatching {
                if (result.exit != 0) {
                    // Only the revoked reason is extracted, a timeout (null exit) skips even that,
                    // and unlike listNodes nothing is thrown.
                    result.exit?.let { code ->
                        OneShotExit.revokedReason(code, result.err)?.let(onRevoked)
                    }
                    System.err.println("[$tag] probe exit ${result.exit ?: "超时"}: ${result.err.trim()}")
                    null
                } else {
                    // Output must be a JSON object of string keys mapped to integers; any other
                    // shape becomes null through onFailure.
                    json.decodeFromString(
                        MapSerializer(String.serializer(), Int.serializer()),
                        result.out,
                    )
                }
            }.onFailure { System.err.println("[$tag] probe failed: ${it.message}") }.getOrNull()
        }

    /** 解析 daemon 输出用的宽松 Json（忽略未知字段）。 */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Search order is the bundled resources directory, then ANYNETGO_DAEMON, then two
     * working-directory-relative paths, then /tmp; the first hit wins.
     */
    private fun locateBinary(): File? {
        // 1) 打包后的资源目录（compose.application.resources.dir）：存在即补可执行位并使用。
        System.getProperty("compose.application.resources.dir")?.let { dir ->
            val f = File(dir, "anynetgo-daemon")
            // Existence is enough here, and the result of setExecutable is not checked.
            if (f.exists()) { f.setExecutable(true); return f }
        }
        // 2) 环境变量显式覆盖。
        System.getenv("ANYNETGO_DAEMON")?.let { p -> File(p).takeIf { it.canExecute() }?.let { return it } }
        // 3) 开发期相对路径候选 + /tmp 兜底。
        for (p in listOf("desktopApp/resources/macos/anynetgo-daemon", "android/desktopApp/resources/macos/anynetgo-daemon")) {
            File(p).takeIf { it.canExecute() }?.let { return it }
        }
        // The /tmp candidate also has to pass ownedByCurrentUser, because that directory is shared
        // between users.
        return File("/tmp/anynetgo-daemon").takeIf { it.canExecute() && ownedByCurrentUser(it) }
    }

    /** 文件属于当前用户，且组与其他用户不可写（不跟随符号链接）。 */
    private fun ownedByCurrentUser(f: File): Boolean = runCatching {
        val path = f.toPath()
        // NOFOLLOW_LINKS judges a symlink by the link itself rather than by its target.
        val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).name
        val perms = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
        // All three conditions must hold; any error, such as a filesystem without POSIX
        // attributes, gives false.
        owner == System.getProperty("user.name") &&
            PosixFilePermission.GROUP_WRITE !in perms &&
            PosixFilePermission.OTHERS_WRITE !in perms
    }.getOrDefault(false)

    /** pkill 残留的旧 daemon 进程，失败忽略。 */
    private fun killStale() { runCatching {
        // pkill -f matches against the full command line, so any process containing this text that
        // the user may signal is terminated. waitFor blocks until pkill exits, and its exit code,
        // such as the one for no match, is ignored.
        ProcessBuilder("/usr/bin/pkill","-f","anynetgo-daemon --socket").start().waitFor()
    } }
}
