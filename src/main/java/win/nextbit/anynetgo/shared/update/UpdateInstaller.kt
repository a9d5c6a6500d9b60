/*
 * Platform contract for fetching and opening an update package. The sha256 overloads add a digest
 * condition to the size-only forms, and downloadAndInstall reports progress as a fraction through
 * onProgress.
 */
package win.nextbit.anynetgo.shared.update

/** 平台安装包的下载与安装。 */
interface UpdateInstaller {
    /** 本地已有大小为 [size] 的安装包。 */
    fun isDownloaded(url: String, size: Long): Boolean

    /** 同上,且下载时记下的 SHA-256 与 [sha256] 一致(空 = 只看大小)。 */
    fun isDownloaded(url: String, size: Long, sha256: String): Boolean

    /** 打开已下载的安装包。 */
    suspend fun installDownloaded(url: String, size: Long): Result<Unit>

    /**
     * Digest-aware counterpart of the size-only install call above.
     */
    suspend fun installDownloaded(url: String, size: Long, sha256: String): Result<Unit>

    /**
     * 下载(可续传)、校验后打开安装包。
     * [minSpeedBytesPerSec] 非空时,测速窗口内均速低于它即失败,消息为 `too-slow:<字节每秒>`。
     */
    suspend fun downloadAndInstall(
        url: String,
        size: Long,
        sha256: String,
        onProgress: (Float) -> Unit,
        freshStart: Boolean,
        minSpeedBytesPerSec: Long?,
        quickFail: Boolean,
    ): Result<Unit>
}
