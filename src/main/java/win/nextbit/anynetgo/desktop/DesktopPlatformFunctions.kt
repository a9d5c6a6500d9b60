@file:JvmName("DesktopPlatformKt")

package win.nextbit.anynetgo.desktop

import java.io.File
import kotlin.text.startsWith

val isMacOS: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac")

val isWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

/**
 * Any OS that is not Mac, Linux included, gets WindowsPlatform.
 */
val currentPlatform: DesktopPlatform by lazy { if (isMacOS) MacPlatform else WindowsPlatform }

fun macDaemonSocketPath(): String = File(desktopBaseDir(), "anynetgo.sock").path

internal fun getArchSlug(): String {
    val a = System.getProperty("os.arch") ?: ""
    // Only aarch* maps to arm64; every other or unknown arch becomes x64.
    return if (a.startsWith("aarch")) "arm64" else "x64"
}
