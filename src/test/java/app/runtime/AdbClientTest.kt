/*
 * The ADB jobs through the app's ADB client (app.androidControl()) against the Wireless debugging device stand-in with
 * Debian's adb: pair, connect (AdbConnectTask's serial is the one WirelessAdbConnector uses),
 * disconnect, reconnect at start, and DNS-SD discovery of the connect port through NsdManager.
 */
package app.runtime

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import app.common.PairingService
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.testing.AdbDevice
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runtime.PairingDiscoveryListener

/**
 * Each test opens its own AdbDevice in use, so the device is closed when the block ends; the adb
 * server is stopped once, after all tests.
 */
@RunWith(RobolectricTestRunner::class)
class AdbClientTest {
    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = AdbDevice.stopServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    /**
     * Used only by the discovery test, whose listener is registered with Robolectric's shadow of
     * this service.
     */
    private val nsd: NsdManager = app.getSystemService(NsdManager::class.java)!!

    /** The app's own ADB client, its `adb_path` setting pointing at the stand-in adb. */
    private val client = app.apply { settings.prefs.edit().putString("adb_path", AdbDevice.appAdbPath).commit() }.androidControl()

    private fun getState(port: Int) = client.commandRunner.run(10, "adb -s 127.0.0.1:$port get-state").output.trim()

    @Test
    fun pairsConnectsAndDisconnects() = runBlocking<Unit> {
        AdbDevice().use { device ->
            assertTrue(PairingService.startPairing(PairingService(client, device.pairPort, device.code)))
            // Pairing alone sets no state; only a connect does.
            assertNull(client.state.value)
            assertTrue(client.connect(device.connectPort))
            assertEquals(AdbConnectedStatus(device.connectPort), client.state.value)
            // A successful connect stores the port in portStore, which fetch later reads.
            assertEquals(device.connectPort, client.portStore.load())
            assertEquals("device", getState(device.connectPort))
            assertEquals(0, client.disconnect().exitCode)
            assertNull(client.state.value)
            assertTrue(getState(device.connectPort).startsWith("error"))
        }
    }

    @Test
    fun wrongPairingCodeLeavesAdbsMessage() = runBlocking<Unit> {
        AdbDevice().use { device ->
            assertFalse(PairingService.startPairing(PairingService(client, device.pairPort, "000000")))
            // A code that is not the device's fails the pairing and leaves adb's message, wrapped
            // in ErrorResult, as the state.
            assertEquals(ErrorResult("Failed: Wrong password or connection was dropped."), client.state.value)
        }
    }

    @Test
    fun unpairedDeviceIsNotConnected() = runBlocking<Unit> {
        AdbDevice().use { device ->
            assertFalse(client.connect(device.connectPort))
            assertNull(client.state.value)
            assertNull(client.portStore.load())
        }
    }

    @Test
    fun fetchReconnectsToTheSavedPortOnlyWhileItListens() = runBlocking<Unit> {
        // The device is already closed when use returns, so nothing listens on this port and fetch
        // gives null.
        val closedPort = AdbDevice().use { it.connectPort }
        client.portStore.save(closedPort)
        assertNull(client.fetch())
        AdbDevice().use { device ->
            assertTrue(PairingService.startPairing(PairingService(client, device.pairPort, device.code)))
            client.portStore.save(device.connectPort)
            assertEquals(AdbConnectedStatus(device.connectPort), client.fetch())
            // Disconnects before the device closes, so no connection is left behind.
            client.disconnect()
        }
    }

    @Test
    fun discoveryFindsThisDevicesConnectPort() = runBlocking<Unit> {
        AdbDevice().use { device ->
            val listener = PairingDiscoveryListener(client, nsd)
            nsd.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            // Plays the system's part: reports the service found, then hands the last resolve
            // listener the shadow recorded for it the resolved host and port.
            fun found(host: String, port: Int) {
                val service = NsdServiceInfo().apply { serviceName = "adb-$port"; serviceType = "_adb-tls-connect._tcp" }
                listener.onServiceFound(service)
                val resolve = shadowOf(nsd).getResolveListeners(service)!!.last()
                resolve.onServiceResolved(NsdServiceInfo().apply { this.host = InetAddress.getByName(host); this.port = port })
            }
            found("192.0.2.7", 5555)
            assertNull(client.discoveredPort)
            found("127.0.0.1", device.connectPort)
            assertEquals(device.connectPort, client.discoveredPort)
            assertTrue(PairingService.startPairing(PairingService(client, device.pairPort, device.code)))
            // Called without a port, connect uses discoveredPort, as the connected status with
            // that port shows.
            assertTrue(client.connect())
            assertEquals(AdbConnectedStatus(device.connectPort), client.state.value)
            client.disconnect()
        }
    }
}
