package win.nextbit.anynetgo.desktop

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * 一次性子进程运行器:写入 stdin、等子进程退出,取退出码 + 两路输出全文。
 *
 * (1) 默认经共享内核门闸 [KernelGate],同一时刻只放行一方。
 * (2) stdin 以字节写入,写完即关流。
 * (3) **按墙钟死线收口,管道另给短宽限**:子进程退出后读端的 [text] 有独立上限,宁可输出留空也不无限等;
 *     读线程是守护线程,不拖进程生死。
 * 取消语义:**门闸随子进程真死才放**(单独一支 reaper 线程等到死线补杀)。
 */
object OneShotProc {
    /**
     * (3) 读端的独立上限:子进程**退出后**只再等这么久收管道输出;超了按空串处理。
     */
    private const val PIPE_DRAIN_MS = 2_000L

    const val TIMEOUT_MESSAGE = "加载节点失败,请重试"

    /**
     * 在途一次性子进程的句柄,供 [preemptInFlight] 抢占式清杀。跨线程读写,故 @Volatile。
     */
    @Volatile private var inFlight: Process? = null

    /**
     * 当前若有一次性子进程在跑就**立刻** destroyForcibly,抢占式中断它;被杀方的 waitFor 随即返回。
     * destroyForcibly 幂等(杀已死进程无害),无在途时空操作。
     */
    fun preemptInFlight(reason: String) {
        // The volatile field is read once, so a concurrent reset to null cannot break the kill.
        inFlight?.let {
            System.err.println("[OneShotProc] $reason:结束仍在跑的一次性子进程")
            it.destroyForcibly()
        }
    }

    /**
     * 跑一次性子进程,拿全文输出。
     * @param argv   完整命令行(含可执行文件)
     * @param stdin  写进子进程 stdin 的字节(写完即关流);无 stdin 用空数组
     * @param tag    日志前缀
     * @param waitMs 墙钟上限,超时强杀;取消后 reaper 的剩余死线从闸放行起按它算
     * @param gated  false = 不经 [KernelGate],也不登记抢占句柄(调用方已自行持闸时用)
     * @return [Result];进程没起来即返 null(**不抛**)
     */
    suspend fun run(
        argv: List<String>,
        stdin: ByteArray,
        tag: String,
        waitMs: Long,
        gated: Boolean = true,
    ): Result? {
        // (1) 门闸:gated 时先排队取闸。
        if (gated) KernelGate.acquire()
        // Timing starts after the gate is acquired, so time spent queuing does not eat into
        // waitMs.
        val gateStart = System.nanoTime()
        // true 表示闸已放(或本就不经闸);放闸由 CAS 裁决,只放一次。
        val gateOpen = AtomicBoolean(!gated)
        var startedProc: Process? = null
        try {
            // 在 IO 线程里跑子进程,协程取消时中断阻塞等待。
            val done = runInterruptible(Dispatchers.IO) {
            val proc = runCatching {
                // 子进程 stderr 不并入 stdout,两路各自收。
                ProcessBuilder(argv).redirectErrorStream(false).start()
            }.onFailure { System.err.println("[$tag] 起不来: ${it.message}") }.getOrNull()
                ?: return@runInterruptible null

            // 登记句柄:异常/取消收尾时据此强杀,gated 时 preempt 据 inFlight 抢占。
            startedProc = proc
            if (gated) inFlight = proc

            // 两路并发读:顺序读的话,子进程把一路输出管道灌满就停写、卡死。
            val outF = drain(proc.inputStream, "$tag-out")
            // Both readers start before stdin is written, so a child that prints before consuming
            // all its input cannot block the write.
            val errF = drain(proc.errorStream, "$tag-err")

            // 写 stdin(可能为空,也写完关流)。子进程早退会让写入抛错,吞掉,照样 waitFor 取 exit。
            runCatching { proc.outputStream.use { it.write(stdin) } }

            // (3) 墙钟死线:超时强杀,exit 记 null,输出照收。
            if (!proc.waitFor(waitMs, TimeUnit.MILLISECONDS)) {
                proc.destroyForcibly()
                System.err.println("[$tag] ${waitMs / 1000} 秒未退出,已强杀")
                return@runInterruptible Result(null, outF.text(tag), errF.text(tag))
            }
            Result(proc.exitValue(), outF.text(tag), errF.text(tag))
            }
            // 正常收口:本方放闸。
            releaseGate(gateOpen, gated)
            return done
        } catch (ce: CancellationException) {
            // run 被取消:子进程若已起,交给 reaper 在剩余死线内等它退出、到点强杀,再放闸;没起则直接放闸。
            val elapsedMs = (System.nanoTime() - gateStart) / 1_000_000
            // If the deadline has already passed, this becomes 0, so the reaper's waitFor returns
            // at once and the child is killed.
            val reapMs = (waitMs - elapsedMs).coerceAtLeast(0)
            // The gate stays held until the child is really gone, so the next holder never
            // overlaps a still-running process.
            startedProc?.let { reap(it, tag, reapMs) { releaseGate(gateOpen, gated) } } ?: releaseGate(gateOpen, gated)
            throw ce // 协程取消语义:原样上抛
        } catch (th: Throwable) {
            // 其它异常:强杀已起的子进程、放闸后上抛。
            startedProc?.destroyForcibly()
            releaseGate(gateOpen, gated)
            throw th
        }
    }

    /** 把流在独立守护线程里按 UTF-8 读完,线程名带 tag。 */
    private fun drain(stream: java.io.InputStream, name: String): java.util.concurrent.FutureTask<String> =
        java.util.concurrent.FutureTask { stream.bufferedReader(Charsets.UTF_8).readText() }
            .also { kotlin.concurrent.thread(name = name, isDaemon = true, block = it::run) }

    /**
     * 取读结果。(3) 读端的独立上限在此生效:子进程退出后再等至多 [PIPE_DRAIN_MS];
     * 超时(有孙进程持有管道 fd?)或读取出错都按空串处理。
     */
    private fun java.util.concurrent.FutureTask<String>.text(tag: String): String {
        return try {
            get(PIPE_DRAIN_MS, TimeUnit.MILLISECONDS)
        } catch (_: java.util.concurrent.TimeoutException) {
            System.err.println("[$tag] 子进程已退出但管道 2 秒未关闭(有孙进程持有?),按空输出处理")
            ""
        } catch (_: java.util.concurrent.ExecutionException) {
            ""
        }
    }

    /**
     * 取消后等子进程真退:独立守护线程等到剩余死线,仍未退就强杀;无论如何最后放闸。
     */
    private fun reap(p: Process, tag: String, leftMs: Long, releaseGate: () -> Unit) {
        kotlin.concurrent.thread(name = "$tag-reaper", isDaemon = true) {
            try {
                if (!p.waitFor(leftMs, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly()
                    System.err.println("[$tag] 取消后到了死线仍未退出,已强杀")
                }
            } finally {
                // The gate is released even if the wait throws.
                releaseGate()
            }
        }
    }

    /** 放闸只放一次:CAS 命中方清在途句柄(gated 时)并归还门闸。 */
    private fun releaseGate(gateOpen: AtomicBoolean, gated: Boolean) {
        // The normal path, both catch blocks and the reaper may all call this. Only the first to
        // win the CAS releases the gate.
        if (gateOpen.compareAndSet(false, true)) {
            // The handle is cleared before the gate is returned. Clearing it afterwards could wipe
            // the next holder's freshly registered process.
            if (gated) inFlight = null
            KernelGate.release()
        }
    }

    /**
     * 一次性子进程的收口结果:[exit]=退出码(null=墙钟超时被强杀)。[out]/[err] 为两路输出全文。
     */
    data class Result(val exit: Int?, val out: String, val err: String)
}
