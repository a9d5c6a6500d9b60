package win.nextbit.anynetgo.desktop

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-aware mutex that serializes all kernel access.
 *
 * Usage:
 *   KernelGate.withGate {
 *       client.login()
 *   }
 *
 * For operations that must hold the gate across separate calls, use:
 *   KernelGate.acquire()
 *   KernelGate.release()
 *
 * This is backed by a [Mutex] (coroutine-level), NOT an OS Mutex/lock.
 * It does NOT block any OS thread while waiting for the gate.
 */
object KernelGate {
    /**
     * Not reentrant: calling acquire or withGate while already holding the gate suspends forever.
     * Pair each acquire with exactly one release, since unlocking an unlocked Mutex throws
     * IllegalStateException.
     */
    private val mutex = Mutex()

    /** Acquire the kernel gate. Suspends until the lock is available. */
    suspend fun acquire() = mutex.lock()

    /** Release the kernel gate. Must be called only by the holder. */
    fun release() = mutex.unlock()

    /** Execute [block] while holding the gate. Releases even if [block] throws. */
    suspend fun <T> withGate(block: suspend () -> T): T = mutex.withLock { block() }

    /** Whether the gate is currently held. For diagnostics only. */
    val isHeld: Boolean get() = mutex.isLocked
}
