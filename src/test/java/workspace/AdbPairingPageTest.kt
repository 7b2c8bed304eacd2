/*
 * Wireless debugging from the local runtime page (Menu, Settings, Local runtime): the page looks for
 * the connect port (DNS-SD), the dialog shows a wrong code's error and pairs with the right one,
 * then Connect (the page shows the connection) and Disconnect, all on
 * the app's own ADB client (its adb_path setting pointing at the stand-in adb) and the device
 * stand-in.
 */
package workspace

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.runtime.AdbConnectedStatus
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.AdbDevice
import com.dalvaro.andcode.testing.idleUntil
import java.net.InetAddress
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdbPairingPageTest {
    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = AdbDevice.stopServer()
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun pairsConnectsAndDisconnectsFromTheRuntimePage() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        app.settings.prefs.edit().putString("adb_path", AdbDevice.appAdbPath).commit()
        val adb = app.androidControl()
        // A server is selected, so the app opens at the chat.
        RuntimeLayerTest.connect(app, ConnectionProfile("srv", "Server", "http://127.0.0.1:9/"))
        AdbDevice().use { device ->
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Local runtime").performScrollTo().performClick()
            idleUntil(10_000, { "no discovery" }, rule::waitForIdle) { adb.discoveryListener != null }
            // This device's Wireless debugging answers the page's DNS-SD search.
            val nsd = app.getSystemService(NsdManager::class.java)
            val service = NsdServiceInfo().apply { serviceName = "adb-test"; serviceType = "_adb-tls-connect._tcp" }
            adb.discoveryListener!!.onServiceFound(service)
            shadowOf(nsd).getResolveListeners(service)!!.last()
                .onServiceResolved(NsdServiceInfo().apply { host = InetAddress.getByName("127.0.0.1"); port = device.connectPort })

            rule.onNodeWithText("Pair").performClick()
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("${device.pairPort}")
            // A wrong code: the dialog stays open with adb's message.
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("000000")
            rule.onAllNodesWithText("Pair")[1].performClick()
            idleUntil(30_000, { "no pairing error: ${adb.state.value}" }, rule::waitForIdle) {
                rule.onAllNodesWithText("Wrong password", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(device.code)
            rule.onAllNodesWithText("Pair")[1].performClick()
            idleUntil(30_000, { "not paired: ${adb.state.value}" }, rule::waitForIdle) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Connect").performClick()
            idleUntil(30_000, { "not connected: ${adb.state.value}" }, rule::waitForIdle) { adb.state.value == AdbConnectedStatus(device.connectPort) }
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Wireless debugging connected on port ${device.connectPort}"))
            rule.onNodeWithText("Disconnect").performClick()
            idleUntil(30_000, { "still connected" }, rule::waitForIdle) { adb.state.value == null }
            scenario.close()
        }
        RuntimeLayerTest.disconnect(app)
    }
}
