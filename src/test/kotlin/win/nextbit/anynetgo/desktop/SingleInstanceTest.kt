/*
 * Checks SingleInstance across two processes. This process takes the lock and runs the activation
 * server, then starts SecondLaunch in a new JVM, which fails to acquire the lock and signals its
 * code instead. The second process prints both results, and the test reads them back from its
 * output.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A second process cannot take the lock and hands its launch code to the first. */
class SingleInstanceTest {
    @Test
    fun `a second launch fails to acquire and signals its code to the first`() {
        val dir = Files.createTempDirectory("single").toFile()
        assertTrue(SingleInstance.acquire(dir))
        val received = LinkedBlockingQueue<String>()
        // An empty code arrives as null, which is mapped to <show> so the queue can hold it and
        // the assert can tell it apart.
        SingleInstance.startActivationServer(dir) { received.put(it ?: "<show>") }

        assertEquals("false true", secondLaunch(dir, "CODE-42"))
        assertEquals("CODE-42", received.poll(10, TimeUnit.SECONDS))
        assertEquals("false true", secondLaunch(dir, ""))
        assertEquals("<show>", received.poll(10, TimeUnit.SECONDS))
    }

    private fun secondLaunch(dir: File, code: String): String {
        // Starts the same java binary with this JVM's classpath, so SecondLaunch runs from the
        // compiled test classes; readText returns once the process closes its output.
        val p = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            SecondLaunch::class.java.name, dir.path, code,
        ).redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().trim()
    }
}

/** The second process: what Main does when the lock is taken. */
object SecondLaunch {
    @JvmStatic
    fun main(args: Array<String>) {
        val dir = File(args[0])
        // Prints acquire's result, then signalExisting's, separated by a space: false true when
        // the lock is held elsewhere and the signal got through.
        println("${SingleInstance.acquire(dir)} ${SingleInstance.signalExisting(dir, args.getOrNull(1))}")
    }
}
