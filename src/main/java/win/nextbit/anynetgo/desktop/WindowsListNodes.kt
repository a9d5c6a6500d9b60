/*
 * Runs the helper's listnodes command once, sending a JSON request on stdin, and turns its exit
 * code and output into node list data. A non-zero exit is classified and routed to the matching
 * callback. Timeouts and terminal failures are then thrown from the finally block as
 * DeviceUnusableException or GatewayUnreachableException, replacing the null the try produced. A
 * parse error after a zero exit is only logged and yields null.
 */
package win.nextbit.anynetgo.desktop

import win.nextbit.anynetgo.shared.devicebind.DeviceUnusableException
import win.nextbit.anynetgo.shared.devicebind.GatewayUnreachableException
import win.nextbit.anynetgo.shared.net.AppUserAgent
import win.nextbit.anynetgo.shared.presentation.NodeListData
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Lists the logged-in account's online nodes by running the bundled
 * `syshelpersvc.exe listnodes` one-shot helper. If `syshelpersvc.exe` is not
 * present, this returns null.
 *
 * The request (including the token) is passed on stdin rather than argv, which
 * keeps the token out of the child's command line.
 */
object WindowsListNodes {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun run(
        gateways: List<String>,
        token: String,
        onRevoked: (String) -> Unit = {},
        onDeviceLimit: () -> Unit = {},
        onNoDeviceKey: () -> Unit = {},
        onSessionExpired: () -> Unit = {},
        // Called on success with the gateway reported by the helper.
        onWorkingGateway: (String) -> Unit = {},
    ): NodeListData? {
        // A missing helper yields null without calling any callback or throwing.
        val exe = WindowsService.locateUserExe() ?: run {
            System.err.println("[WindowsListNodes] syshelpersvc.exe not found")
            return null
        }
        val deadlineMs = KernelContract.deadlineMs(gateways.size)
        var loadFailureMessage: String? = null
        var unreachableDetail: String? = null
        // A null result from OneShotProc returns null before the try, so the finally block's
        // exceptions never apply to it.
        val r = OneShotProc.run(
            argv = listOf(exe.path, "listnodes"),
            stdin = json.encodeToString(WireEnvelopeRequest(
                gateway = gateways.firstOrNull(),
                gateways = gateways,
                token = token,
                ua = AppUserAgent.value,
                deadlineMs = deadlineMs,
            )).toByteArray(),
            tag = "WindowsListNodes",
            waitMs = KernelContract.guiWaitMs(deadlineMs),
        ) ?: return null

        return try {
            if (r.exit != 0) {
                // A null exit code means the wait ran out, as the timeout message below shows, so
                // nothing is classified and no callback fires.
                val failure = r.exit?.let { OneShotExit.classify(it, r.err) }
                when (failure) {
                    is OneShotExit.Failure.Revoked -> onRevoked(failure.reason)
                    OneShotExit.Failure.DeviceLimit -> onDeviceLimit()
                    OneShotExit.Failure.NoDeviceKey -> onNoDeviceKey()
                    OneShotExit.Failure.SessionExpired -> onSessionExpired()
                    is OneShotExit.Failure.GatewayUnreachable -> unreachableDetail = failure.detail
                    null -> Unit
                }
                // This is set for every non-zero or missing exit code. When it is non-null, the
                // finally block turns the null return into DeviceUnusableException.
                loadFailureMessage = when (r.exit) {
                    null -> OneShotProc.TIMEOUT_MESSAGE
                    else -> OneShotExit.terminalMessage(failure)
                }
                System.err.println("[WindowsListNodes] exit ${r.exit ?: "超时"}: ${r.err.trim()}")
                return null
            }
            val parsed = json.decodeFromString<WireNodeList>(r.out)
            System.out.println("[WindowsListNodes] ok: ${parsed.nodes.size} 个节点,网关 ${parsed.gateway ?: "-"}")
            // A blank or absent gateway is not reported.
            parsed.gateway?.takeIf { it.isNotBlank() }?.let(onWorkingGateway)
            parsed.toNodeListData()
        } catch (e: Throwable) {
            System.err.println("[WindowsListNodes] failed: ${e.message}")
            null
        } finally {
            // Both throws happen after the try has produced its value and replace its null. If a
            // message and an unreachable detail are both set, DeviceUnusableException is thrown
            // and the detail is dropped.
            loadFailureMessage?.let {
                throw DeviceUnusableException(it)
            }
            unreachableDetail?.let {
                throw GatewayUnreachableException(it)
            }
        }
    }
}
