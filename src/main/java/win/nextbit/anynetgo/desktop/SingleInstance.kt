/*
 * Keeps one running copy per base directory and lets a later copy pass one line of text to the
 * first. acquire takes an exclusive file lock and stores the file and the lock in object fields so
 * both stay reachable. startActivationServer binds a loopback socket, writes its port to a file
 * and serves connections one at a time on a daemon thread. signalExisting is the sending side: it
 * reads that port file and writes one newline-terminated line. A shutdown hook closes the socket
 * and deletes the port file.
 */
package win.nextbit.anynetgo.desktop

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock

/**
 * 单例检查：避免同时运行两个实例。
 *
 * 原理：
 *  1. 主进程在 baseDir 下持有一把 [FileLock]（tryLock 拿不到锁即说明已有实例）。
 *  2. 主进程在回环地址监听一个随机端口，把端口写入 baseDir 下的端口文件。
 *  3. 第二个进程从端口文件读端口，向回环地址该端口发送一行文本（配对码或 "show"）
 *     作为「激活信号」；第一个进程收到后调用 onActivate。
 *
 * 端口 0 = 内核分配随机空闲端口。
 */
internal object SingleInstance {

    private const val LOCK_NAME = "single-instance.lock"
    private const val PORT_NAME = "single-instance.port"
    private const val CONNECT_TIMEOUT_MS = 1500
    private const val ACTIVATE_SHOW = "show"

    /** 信号文本长度上限。 */
    private const val MAX_CODE_LEN = 128

    // 单例：唯一的 RandomAccessFile 句柄必须挂到全局，否则 GC 会释放锁。
    private var heldFile: RandomAccessFile? = null
    /**
     * Nothing in this object releases heldLock, so it stays held until the process exits.
     */
    private var heldLock: FileLock? = null

    // 激活服务的 ServerSocket；端口已写入 PORT_NAME 供后启动的实例连接。
    @Volatile private var server: ServerSocket? = null

    /**
     * 尝试占锁。返回 true 表示自己是唯一实例；false 表示另一个实例已经占锁。
     *
     * 任何 IO 异常（不可写目录/权限问题）一律降级为「允许启动」：宁可双开也不要锁死用户。
     */
    fun acquire(baseDir: File): Boolean {
        return try {
            baseDir.mkdirs()
            val raf = RandomAccessFile(File(baseDir, LOCK_NAME), "rw")
            // tryLock returns null when another process holds the lock. If this same JVM already
            // holds it, tryLock throws instead, and the catch below returns true.
            val lock = raf.channel.tryLock()
            if (lock == null) {
                raf.close()
                false
            } else {
                heldFile = raf
                heldLock = lock
                true
            }
        } catch (_: Throwable) {
            // baseDir 不可写等情况 → 默认放行
            true
        }
    }

    /**
     * 启动一个回环 ServerSocket 接收「激活」信号。每收到一条信号回调一次 onActivate。
     *
     * onActivate 在工作线程调用，调用方需要自行 dispatch 到 UI 线程。
     * 信号文本经 trim/take 规范化：空或 ACTIVATE_SHOW 时传 null（纯激活），否则传原文（配对码）。
     */
    fun startActivationServer(baseDir: File, onActivate: (String?) -> Unit) {
        try {
            // The stale port file is removed before binding, so a second process that reads during
            // this gap finds no file and gets false rather than a dead port.
            File(baseDir, PORT_NAME).delete()
        } catch (_: Throwable) {
        }
        try {
            val s = ServerSocket()
            // Binding to the loopback address means only local processes can connect.
            s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            server = s
            // The port is stored as plain decimal text, which signalExisting parses with trim and
            // toIntOrNull.
            File(baseDir, PORT_NAME).writeText(s.localPort.toString(), Charsets.UTF_8)
            val t = Thread({
                while (!s.isClosed) {
                    val client = try {
                        // Once the shutdown hook closes s, accept throws; the catch yields null
                        // and the elvis break ends the loop.
                        s.accept()
                    } catch (_: Throwable) {
                        null
                    } ?: break
                    try {
                        client.use { sock ->
                            sock.soTimeout = CONNECT_TIMEOUT_MS
                            val reader = BufferedReader(
                                InputStreamReader(sock.getInputStream(), Charsets.UTF_8),
                                8192,
                            )
                            // For example, "  ABC123" becomes "ABC123", a 200-character line keeps
                            // its first 128 characters, and an immediately closed stream gives
                            // null and therefore "".
                            val raw = reader.readLine()?.trim()?.take(MAX_CODE_LEN) ?: ""
                            // ACTIVATE_SHOW / 空 = 纯激活，不带配对码
                            val code = if (raw.isEmpty() || raw == ACTIVATE_SHOW) null else raw
                            onActivate(code)
                        }
                    } catch (_: Throwable) {
                        // 单条连接异常不影响主服务
                    }
                }
            }, "anynetgo-single-instance")
            // As a daemon, this thread does not keep the JVM running.
            t.isDaemon = true
            t.start()
            // 关闭 JVM 时清理端口文件 + socket，避免下次启动读到僵尸端口。
            Runtime.getRuntime().addShutdownHook(Thread {
                try {
                    s.close()
                } catch (_: Throwable) {
                }
                try {
                    File(baseDir, PORT_NAME).delete()
                } catch (_: Throwable) {
                }
            })
        } catch (t: Throwable) {
            // 启动失败:记录,并关掉已绑定却无人接收的 socket
            System.err.println("[SingleInstance] activation server failed: ${t.message}")
            // server is assigned only after bind succeeds. If bind fails, server keeps whatever
            // value it had before. Later failures, such as writing the port file, close the bound
            // socket through server.
            runCatching { server?.close() }
        }
    }

    /**
     * 第二个进程调用：向首个实例发送激活信号（[code] 为空时发送 ACTIVATE_SHOW）。
     * 端口文件不存在或连接失败返回 false。
     */
    fun signalExisting(baseDir: File, code: String?): Boolean {
        // true only means the line was written and flushed, not that the first instance handled
        // it.
        return try {
            val portFile = File(baseDir, PORT_NAME)
            if (!portFile.isFile) return false
            val port = portFile.readText(Charsets.UTF_8).trim().toIntOrNull() ?: return false
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS)
                // A null or blank code is sent as "show", which the receiver turns back into null.
                val msg = (if (code.isNullOrBlank()) ACTIVATE_SHOW else code) + "\n"
                s.getOutputStream().write(msg.toByteArray(Charsets.UTF_8))
                s.getOutputStream().flush()
            }
            true
        } catch (_: Throwable) {
            false
        }
    }
}
