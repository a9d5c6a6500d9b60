/*
 * Detects the host OS and CPU from system properties, selects the platform object, and builds
 * local paths under the data directory.
 */
@file:JvmName("DesktopPlatformKt")

package win.nextbit.anynetgo.desktop

import java.io.File

fun isMacOS(): Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac")

fun isWindows(): Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

/**
 * Every non-Mac OS gets WindowsPlatform; the choice is made once, on first access.
 */
val currentPlatform: DesktopPlatform by lazy { if (isMacOS()) MacPlatform else WindowsPlatform }

/** 本机数据目录；系统属性 anynetgo.home 可改指它处。 */
fun desktopBaseDir(): File =
    File(System.getProperty("anynetgo.home") ?: File(System.getProperty("user.home"), ".anynetgo").path)

fun macDaemonSocketPath(): String = File(desktopBaseDir(), "anynetgo.sock").path

internal fun getArchSlug(): String {
    val a = System.getProperty("os.arch") ?: ""
    // Any other arch, even an empty value, maps to x64.
    return if (a.startsWith("aarch")) "arm64" else "x64"
}
