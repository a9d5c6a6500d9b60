package win.nextbit.anynetgo.desktop

/**
 * Desktop-side translation of the kernel's one-shot exit codes into typed
 * failures and human-readable messages. See [KernelContract] for the
 * exit-code ↔ wire-tag contract.
 */
object OneShotExit {
    /**
     * Typed classification of a non-zero one-shot exit, with the payload the
     * kernel printed on stderr attached where the failure carries one.
     */
    sealed interface Failure {
        /**
         * DeviceLimit and NoDeviceKey share DEVICE, so code that branches only on disposition
         * cannot tell them apart.
         */
        val disposition: KernelContract.Disposition

        /** Administratively revoked; carries the reason from stderr. */
        data class Revoked(val reason: String) : Failure {
            override val disposition get() = KernelContract.Disposition.REVOKED
        }

        /** Device-count cap reached; carries no parsed payload. */
        object DeviceLimit : Failure {
            override val disposition get() = KernelContract.Disposition.DEVICE
        }

        /** This host could not keep a device key. */
        object NoDeviceKey : Failure {
            override val disposition get() = KernelContract.Disposition.DEVICE
        }

        /** Session gone or invalid; re-authenticate. */
        object SessionExpired : Failure {
            override val disposition get() = KernelContract.Disposition.REAUTH
        }

        /** Gateway unreachable; carries the detail from stderr. */
        data class GatewayUnreachable(val detail: String) : Failure {
            override val disposition get() = KernelContract.Disposition.REDISCOVER
        }
    }

    /**
     * User-facing message for [failure]. `null` for [Failure.Revoked],
     * [Failure.GatewayUnreachable] and a `null` failure.
     */
    fun terminalMessage(failure: Failure?): String? = when (failure) {
        is Failure.DeviceLimit -> "设备已达上限,请在其他设备退出登录后重试"
        is Failure.NoDeviceKey -> "本机无法保存设备身份(可能是权限问题),请尝试以管理员身份运行一次"
        is Failure.SessionExpired -> "登录已过期，请重新登录"
        is Failure.Revoked, is Failure.GatewayUnreachable, null -> null
    }

    /**
     * Classify a non-zero one-shot exit from [exitCode] (matched against
     * [KernelContract.ONESHOT_EXITS]) and the [stderr] capture.
     *
     * Returns `null` when [exitCode] is not a one-shot exit, when [stderr] has
     * no line starting with that exit's tag, or when the exit has no mapping.
     */
    fun classify(exitCode: Int, stderr: String): Failure? {
        // The first entry with this code wins, and an unknown code returns null before stderr is
        // read.
        val exit = KernelContract.ONESHOT_EXITS.find { it.code == exitCode } ?: return null
        // The tag must appear on stderr even for failures that ignore the payload, so a known exit
        // code alone yields null. A line holding only the tag gives an empty payload, not null.
        val payload = tagValue(stderr, exit.tag) ?: return null
        // Exits are matched against the KernelContract constants. A one-shot exit listed without a
        // branch here yields null even when its tag is present.
        return when (exit) {
            KernelContract.EXIT_REVOKED -> Failure.Revoked(payload)
            KernelContract.EXIT_DEVICE_LIMIT -> Failure.DeviceLimit
            KernelContract.EXIT_NO_DEVICE_KEY -> Failure.NoDeviceKey
            KernelContract.EXIT_SESSION_EXPIRED -> Failure.SessionExpired
            KernelContract.EXIT_GATEWAY_UNREACHABLE -> Failure.GatewayUnreachable(payload)
            else -> null
        }
    }

    /**
     * Returns null for every other classified failure as well, not just unrecognised exits.
     */
    fun revokedReason(exitCode: Int, stderr: String): String? =
        (classify(exitCode, stderr) as? Failure.Revoked)?.reason

    /** Value after `<tag>:` on the first stderr line starting with [tag], trimmed. */
    private fun tagValue(stderr: String, tag: String): String? =
        stderr.lineSequence()
            .firstOrNull { it.trimStart().startsWith(tag) }
            ?.trim()
            ?.removePrefix(tag)
            ?.removePrefix(":")
            ?.trim()
}
