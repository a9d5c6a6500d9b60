/*
 * Calls the one-shot kernel functions listAuthNodes, probeAuthNodes and dropDeviceCert through a
 * tunnel controller against the StandIns gateways. Failures surface in two ways: as exceptions
 * (DeviceUnusableException, GatewayUnreachableException) and through the controller's
 * onSessionExpired and onDeviceRevoked hooks. The device identity is checked through the device.id
 * file under the core directory named by ANYNETGO_CORE_BASE.
 */
package win.nextbit.anynetgo.desktop

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import win.nextbit.anynetgo.shared.devicebind.DeviceUnusableException
import win.nextbit.anynetgo.shared.devicebind.GatewayUnreachableException

/** One-shot kernel calls (listnodes, probe, dropdevicecert) through the core stand-in. */
class AuthKernelCallsTest {
    private val standIns = StandIns()
    private val controller = currentPlatform.createTunnelController { true }
    /**
     * The environment variable must be set, because File(null) throws and the class then fails to
     * construct.
     */
    private val coreBase = File(System.getenv("ANYNETGO_CORE_BASE"))

    @AfterTest
    fun tearDown() = standIns.close()

    @Test
    fun `listAuthNodes returns the nodes and the gateway that answered`() = runBlocking {
        var working: String? = null
        // Gateways are tried in the order given. The dead one comes first, so the callback must
        // report the live base as the one that answered.
        val nodes = listAuthNodes(controller, listOf(standIns.deadGateway, standIns.base), standIns.login()) { working = it }!!
        assertEquals(listOf("hk-1", "jp-1"), nodes.nodes.map { it.tag })
        assertEquals(listOf("HK"), nodes.nodes.first().tags)
        assertEquals("auto", nodes.autoTag)
        assertEquals(listOf("proxy"), nodes.groupTags)
        assertEquals(standIns.base, working)
    }

    @Test
    fun `probeAuthNodes measures every node`() = runBlocking {
        // icmp = false asks for measurements without ICMP. Every node must get a value of zero or
        // more.
        val ms = probeAuthNodes(controller, listOf(standIns.base), standIns.login(), icmp = false)!!
        assertEquals(setOf("hk-1", "jp-1"), ms.keys)
        assertTrue(ms.values.all { it >= 0 })
    }

    @Test
    fun `session_expired calls onSessionExpired and throws DeviceUnusableException`() = runBlocking {
        var expired = false
        controller.onSessionExpired = { expired = true }
        val e = assertFailsWith<DeviceUnusableException> {
            // An invalid token makes the core report session expiry. That triggers the hook and
            // then the exception, with the same terminal message.
            listAuthNodes(controller, listOf(standIns.base), "not-a-token") {}
        }
        assertEquals(OneShotExit.terminalMessage(OneShotExit.Failure.SessionExpired), e.message)
        assertTrue(expired)
    }

    @Test
    fun `no reachable gateway throws GatewayUnreachableException`() = runBlocking<Unit> {
        assertFailsWith<GatewayUnreachableException> {
            listAuthNodes(controller, listOf(standIns.deadGateway), standIns.login()) {}
        }
    }

    @Test
    fun `a revoked device is reported, and a reauth drop rekeys it`() = runBlocking {
        val token = standIns.login()
        listAuthNodes(controller, listOf(standIns.base), token) {}
        val deviceId = File(coreBase, "device.id").readText().trim()
        standIns.post("/test/revoke-device", """{"deviceId":"$deviceId","reason":"kicked"}""")
        var revoked: String? = null
        controller.onDeviceRevoked = { revoked = it }
        assertEquals(emptyMap(), probeAuthNodes(controller, listOf(standIns.base), token, icmp = false).orEmpty())
        assertEquals("kicked", revoked)

        // reauth = true writes a new device id. reauth = false deletes the file.
        assertTrue(dropDeviceCert(controller, reauth = true))
        assertFalse(deviceId == File(coreBase, "device.id").readText().trim())
        assertTrue(dropDeviceCert(controller, reauth = false))
        assertFalse(File(coreBase, "device.id").exists())
    }
}
