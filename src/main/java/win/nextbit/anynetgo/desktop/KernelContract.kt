/*
 * Holds the codes and limits shared by GUI and kernel: exit codes whose tags map to a Disposition
 * telling the GUI how to react, and the deadline arithmetic for fetching across gateway
 * candidates.
 */
package win.nextbit.anynetgo.desktop

/**
 * GUI 与内核间的稳定契约。
 */
object KernelContract {

    /** 契约版本。 */
    const val VERSION = 1

    enum class Disposition { OK, RETRY, REAUTH, REVOKED, DEVICE, REDISCOVER }

    /** 退出码、IPC 码与对应处理方式。 */
    data class Exit(val code: Int, val tag: String, val disposition: Disposition)

    // ── 退出码注册表 ──────────────────────────────────
    val EXIT_REVOKED = Exit(3, "device_revoked", Disposition.REVOKED)
    val EXIT_DEVICE_LIMIT = Exit(4, "device_limit", Disposition.DEVICE)
    val EXIT_NO_DEVICE_KEY = Exit(5, "no_device_key", Disposition.DEVICE)
    val EXIT_SESSION_EXPIRED = Exit(6, "session_expired", Disposition.REAUTH)
    val EXIT_GATEWAY_UNREACHABLE = Exit(7, "gateway_unreachable", Disposition.REDISCOVER)
    /**
     * Rekey failure is kept out of ONESHOT_EXITS, so its tag is absent from IPC_CODES and
     * ipcDisposition maps it to RETRY.
     */
    const val DROPCERT_REKEY_FAILED_TAG = "rekey_failed"
    const val DROPCERT_REKEY_FAILED_CODE = 8

    /**
     * IPC_CODES is built from this list plus already_connected, so an Exit left out of it falls
     * back to RETRY.
     */
    val ONESHOT_EXITS: List<Exit> = listOf(
        EXIT_REVOKED,
        EXIT_DEVICE_LIMIT,
        EXIT_NO_DEVICE_KEY,
        EXIT_SESSION_EXPIRED,
        EXIT_GATEWAY_UNREACHABLE,
    )

    /** 全部 IPC 码 → Disposition（退出码的 tag 加上 already_connected）。 */
    val IPC_CODES: Map<String, Disposition> =
        ONESHOT_EXITS.associate { it.tag to it.disposition } +
            ("already_connected" to Disposition.OK)

    /** IPC 码对应的处理方式；未知或为 null 时为 RETRY。 */
    fun ipcDisposition(code: String?): Disposition =
        if (code != null) IPC_CODES[code] ?: Disposition.RETRY else Disposition.RETRY

    // ── 内核契约字段与常量 ──────────────────────────────────────────────
    /** 契约字段名 → 线路字段名。 */
    val WIRE_FIELDS: Map<String, String> =
        mapOf(
            "gateway" to "gateway",
            "gateways" to "gateways",
            "deadline" to "deadlineMs",
            "user_agent" to "ua",
        )

    const val PER_CANDIDATE_MS = 30_000L

    const val OPS_PER_FETCH = 3

    const val MAX_CANDIDATES = 10

    /** GUI 等待时在内核期限之上追加的余量。 */
    const val GUI_MARGIN_MS = 15_000L

    /**
     * Candidates are clamped to 1..10, so 3 candidates give 30,000 × 3 × 3 = 270,000 ms, while 0
     * gives 90,000 and 25 gives 900,000.
     */
    fun deadlineMs(candidates: Int): Long =
        PER_CANDIDATE_MS * candidates.coerceIn(1, MAX_CANDIDATES) * OPS_PER_FETCH

    /**
     * For a 270,000 ms deadline the GUI waits 285,000 ms.
     */
    fun guiWaitMs(deadlineMs: Long): Long = deadlineMs + GUI_MARGIN_MS
}
