/*
 * Chooses Skia's render backend before any Skiko window exists by setting the skiko.renderApi
 * system property, unless a backend was already given. On Windows and macOS the choice stored in
 * render.conf decides first. On macOS 27 and later, "auto" instead goes through a startup-failure
 * counter kept in render.state and then a real Metal render probe. apply must run first because it
 * sets base, which every file path relies on; markHealthy later resets the counter, so only
 * startups that never reach it count as failures.
 */
package win.nextbit.anynetgo.desktop

import java.awt.Window
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.jetbrains.skia.Canvas
import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.SkiaLayer
import org.jetbrains.skiko.SkikoRenderDelegate

/**
 * 启动时选择 Skia 渲染后端。
 * Windows 只认用户在「图形性能」里的选择;macOS 用户选择优先,否则按连续启动失败记录
 * 与一次真渲染探针决定用 Metal 还是软件渲染。
 */
object RenderGate {

    private const val CONF = "render.conf"
    private const val STATE = "render.state"
    private const val K_FAILS = "startupFails"
    private const val K_BLOCKED = "gpuBlockedFor"
    /**
     * Trace: each apply adds 1 to the stored count before launch, and markHealthy resets it. After
     * two startups that never reach markHealthy, the next apply reads 2, which is at least 2, so
     * it blocks the GPU for the current combo.
     */
    private const val FAIL_LIMIT = 2
    private const val PROBE_TIMEOUT_MS = 4_000L
    private const val COMBO_TIMEOUT_MS = 1_500L

    /**
     * Set only by apply; markHealthy checks isInitialized so it does nothing when apply never ran.
     */
    private lateinit var base: File

    /**
     * 停用标记的 key:系统构建号(读不到时退回 os.version)+ 固定修订号。
     */
    private val combo: String by lazy {
        // Any failure to start sw_vers lands in runCatching, so the key falls back to os.version.
        val build = runCatching {
            val p = ProcessBuilder("sw_vers", "-buildVersion").redirectErrorStream(true).start()
            try {
                if (!p.waitFor(COMBO_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    log("sw_vers 超时 —— 停用标记改用 os.version 组 key(与上次可能对不上,会 fail-open)")
                    null
                } else {
                    // Output is read only after the process exits within the timeout; blank output
                    // counts as missing.
                    p.inputStream.bufferedReader().readText().trim().ifBlank { null }
                }
            } finally {
                // Runs after a normal exit as well as after a timeout, so a hung sw_vers is not
                // left running.
                p.destroyForcibly()
            }
        }.getOrNull()
        (build ?: System.getProperty("os.version") ?: "") + "|31"
    }

    fun apply(baseDir: File) {
        base = baseDir
        System.setProperty("anynetgo.baseDir", baseDir.path)
        // An explicit backend from the property or the environment variable overrides everything,
        // including render.conf.
        val preset = System.getProperty("skiko.renderApi") ?: System.getenv("SKIKO_RENDER_API")
        if (preset != null) {
            log("显式指定了渲染后端,门控不介入")
            return
        }

        // On Windows, "auto" leaves the property unset and falls back to Skiko's default; there is
        // no counter and no probe.
        if (isWindows()) {
            val user = readConf()
            when(user) {
                "software" -> force(GraphicsApi.SOFTWARE_COMPAT, "用户在设置里把「图形性能」选成了低")
                "gpu" -> force(GraphicsApi.DIRECT3D, "用户在设置里把「图形性能」选成了高")
            }
            return
        }
        
        if (!isMacOS()) {
            return
        }

        val user = readConf()
        when (user) {
            "software" -> {
                force(GraphicsApi.SOFTWARE_COMPAT, "用户在设置里把「图形性能」选成了低")
                return
            }
            "gpu" -> {
                force(GraphicsApi.METAL, "用户在设置里把「图形性能」选成了高(跳过探针与停用标记)")
                return
            }
        }
        // 只对 macOS 27 及以上做门控
        val major = (System.getProperty("os.version") ?: "").substringBefore('.').toIntOrNull() ?: 0
        // The major version is the text before the first dot, and unparsable text becomes 0. For
        // example, "26.1" gives 26, so the gate is skipped.
        if (major < 27) {
            return
        }

        val st = readState()
        val combo = combo
        // 设置文件比状态文件新:用户改过「图形性能」,清掉停用标记重新判定
        if (confFile().lastModified() > stateFile().lastModified()) {
            // lastModified is 0 for a missing file, so a missing render.conf never triggers this.
            // A render.conf saved after the last state write clears both the block and the counter
            // before the checks below.
            st.remove(K_BLOCKED)
            st.setProperty(K_FAILS, "0")
            log("检测到「图形性能」被改过 → 清掉停用标记,重新探一次")
        }
        // The block matches only the same combo. After an OS build change the old block is ignored
        // and counting simply continues.
        if (st.getProperty(K_BLOCKED) == combo) {
            force(GraphicsApi.SOFTWARE_COMPAT, "本组合(${combo})此前连续启动失败,已停用显卡;设置→图形性能 选「高」可强制要回来")
            noteStartup(st)
            return
        }
        val fails = st.getProperty(K_FAILS)?.toIntOrNull() ?: 0
        if (fails >= FAIL_LIMIT) {
            st.setProperty(K_BLOCKED, combo)
            force(GraphicsApi.SOFTWARE_COMPAT, "连续 $fails 次启动到不了首帧 → 对本组合停用显卡")
            noteStartup(st)
            return
        }

        // The counter is written before the probe, so a crash inside the probe still counts as a
        // failed startup.
        noteStartup(st)

        when (val r = probeMetal()) {
            is ProbeResult.Ok -> force(GraphicsApi.METAL, "探针通过")
            is ProbeResult.Failed -> {
                force(GraphicsApi.SOFTWARE_COMPAT, "探针失败 → 本次软件渲染:${r.cause::class.java.name}: ${r.cause.message}")
                writeCrash("metal-probe", r.cause)
            }
            is ProbeResult.Inconclusive ->
                force(GraphicsApi.SOFTWARE_COMPAT, "探针没得出结论(${r.why})→ 本次软件渲染;这不代表显卡有问题")
        }
    }

    /**
     * 启动成功后调用:把连续启动失败计数清零。
     */
    fun markHealthy() {
        if (!::base.isInitialized) {
            return
        }
        if (!isMacOS()) {
            return
        }
        runCatching {
            val st = readState()
            if (st.getProperty(K_FAILS) == "0") return
            st.setProperty(K_FAILS, "0")
            writeState(st)
        }
    }

    private fun force(api: GraphicsApi, why: String) {
        System.setProperty("skiko.renderApi", api.name)
        log("$api —— $why")
    }

    private fun noteStartup(st: Properties) {
        runCatching {
            val n = (st.getProperty(K_FAILS)?.toIntOrNull() ?: 0) + 1
            st.setProperty(K_FAILS, n.toString())
            writeState(st)
        }
    }

    // ---- 真渲染探针(Ok / Failed / Inconclusive) ----
    private fun probeMetal(): ProbeResult {
        // Set to Metal before the layer is created so the probe layer asks for Metal; the later
        // force call overwrites it with the final choice.
        System.setProperty("skiko.renderApi", GraphicsApi.METAL.name)
        val done = CountDownLatch(1)
        val failure = AtomicReference<Throwable?>(null)
        val frameRef = AtomicReference<JFrame?>(null)
        val layerRef = AtomicReference<SkiaLayer?>(null)

        // The probe window is built on the event thread. The latch is released either by the first
        // onRender or by an exception during setup.
        SwingUtilities.invokeLater {
            try {
                val layer = SkiaLayer()
                layerRef.set(layer)
                layer.renderDelegate = object: SkikoRenderDelegate {
                    override fun onRender(canvas: Canvas, width: Int, height: Int, nanoTime: Long) {
                        done.countDown()
                    }
                }
                val win = JFrame()
                frameRef.set(win)
                win.isUndecorated = true
                win.type = Window.Type.UTILITY
                win.focusableWindowState = false
                // An off-screen, 2×2, non-focusable utility window keeps the probe out of sight
                // and out of the focus order.
                win.setLocation(-20000, -20000)
                win.setSize(2, 2)
                runCatching { win.opacity = 0f } // 不支持透明时忽略
                win.contentPane.add(layer)
                win.isVisible = true
                layer.needRedraw()
            } catch(t: Throwable) {
                failure.set(t)
                done.countDown()
            }
        }
        // Waits up to 4000 ms; the result is false when time runs out without a frame.
        val finished = done.await(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        return try {
            val t = failure.get()
            // A recorded exception wins over a drawn frame. A timeout without an exception is only
            // Inconclusive.
            when {
                t != null -> ProbeResult.Failed(t)
                !finished -> ProbeResult.Inconclusive("${PROBE_TIMEOUT_MS}ms 内没画出第一帧")
                else -> {
                    // 回读实际后端,不是 METAL 就不算通过
                    val actual = runCatching { layerRef.get()?.renderApi }.getOrNull()
                    if (actual == GraphicsApi.METAL) ProbeResult.Ok
                    else ProbeResult.Inconclusive("回读到的后端是 $actual")
                }
            }
        } finally {
            // Cleanup is queued from the finally block so it happens for every result. invokeLater
            // runs it after the setup task.
            SwingUtilities.invokeLater {
                runCatching { layerRef.get()?.dispose() }
                runCatching { frameRef.get()?.dispose() }
            }
        }
    }

    
    private fun confFile() = File(base, CONF)

    private fun stateFile() = File(base, STATE)

    internal fun readConf(): String {
        val v = runCatching { confFile().readText().trim().lowercase() }.getOrNull()
        // Unknown or unreadable content is treated as "auto".
        return v?.takeIf { it in setOf("auto", "gpu", "software") } ?: "auto"
    }

    internal fun writeConf(v: String) {
        // Failures are ignored. A successful write bumps lastModified, which apply compares
        // against render.state.
        runCatching { confFile().writeText(v) }
    }

    private fun readState(): Properties {
        val p = Properties()
        runCatching {
            // A missing or unreadable state file yields empty properties, which apply reads as
            // zero failures.
            if (stateFile().exists()) FileInputStream(stateFile()).use { p.load(it) }
        }
        return p
    }

    private fun writeState(st: Properties) {
        runCatching { FileOutputStream(stateFile()).use { st.store(it, "AnyNetGo render gate") } }
    }

    /** 事后诊断 */
    private fun writeCrash(tag: String, t: Throwable) {
        runCatching {
            val dir = File(base, "logs")
            dir.mkdirs()
            // One file per tag, overwritten on each failure.
            val f = dir.resolve("render-$tag.txt")
            f.writeText(buildString {
                appendLine("macOS ${System.getProperty("os.version")} / ${combo}")
                appendLine("arch=${System.getProperty("os.arch")}  app=$APP_VERSION($APP_BUILD)")
                appendLine()
                appendLine(t.stackTraceToString())
            })
        }
    }

    private fun log(msg: String) = System.err.println("[render] $msg")

    /**
     * Only Failed leads apply to write a crash report. Ok requires the layer to report Metal after
     * a frame.
     */
    private sealed interface ProbeResult {
        object Ok : ProbeResult
        class Failed(val cause: Throwable) : ProbeResult
        class Inconclusive(val why: String) : ProbeResult
    }
}
