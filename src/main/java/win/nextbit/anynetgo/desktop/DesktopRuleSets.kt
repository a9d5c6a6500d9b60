/*
 * Builds a GeoRuleSetStore under baseDir/rule-sets and seeds it with bundled rule sets. Each tag
 * is looked up on the classpath first, then in the Compose resources directory, then in the
 * directory named by an environment variable.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore
import win.nextbit.anynetgo.shared.store.KeyValueStore
import win.nextbit.anynetgo.shared.util.Diag

/**
 * 创建规则集存储,并用随包带的规则集播种;播种失败只记日志,继续用磁盘上已有的文件。
 */
fun createRuleSetStore(baseDir: File, kv: KeyValueStore, bundleStamp: String): GeoRuleSetStore {
    val store = GeoRuleSetStore(File(baseDir, "rule-sets"), kv)
    // Any exception from seed is swallowed, so the store is still returned even when seeding
    // fails.
    runCatching { store.seed(bundleStamp, ::readBundledRuleSet) }
        .onFailure { if (Diag.enabled) println("规则集播种失败,继续用磁盘上已有的那份:$it") }
    return store
}

/** 按 tag 读取随包的规则集 rule-sets/<tag>.srs;都找不到时返回 null。 */
private fun readBundledRuleSet(tag: String): ByteArray? {
    // The return inside use leaves the function directly, and the stream is closed on the way out.
    DesktopRuleSetsMarker::class.java.getResourceAsStream("/rule-sets/$tag.srs")
        ?.use { stream -> return stream.readBytes() }
    // 资源目录 / 环境变量兜底
    val candidates = listOfNotNull(
        System.getProperty("compose.application.resources.dir")?.let { File(it, "rule-sets/$tag.srs") },
        System.getenv("ANYNETGO_RULESETS")?.let { File(it, "$tag.srs") },
    )
    // The system property path is tried before the environment variable. Only the first candidate
    // that exists is read, so a read failure there gives null without trying the next one.
    return candidates.firstOrNull { it.exists() }?.let { runCatching { it.readBytes() }.getOrNull() }
}

/** 只用来拿到本模块的 Class,以便读取类路径资源。 */
private object DesktopRuleSetsMarker
