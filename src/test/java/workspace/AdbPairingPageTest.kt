/*
 * Wireless debugging from the local runtime page, as the app's route shows it: the page looks for
 * the connect port (DNS-SD), the dialog shows a wrong code's error and pairs with the right one,
 * then Connect (the page shows the connection) and Disconnect, all on
 * the app's own ADB client (its adb_path setting pointing at the stand-in adb) and the device
 * stand-in.
 */
package workspace

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.runtime.AdbConnectedStatus
import app.runtime.actions.ScreenRouteContent
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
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

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pairsConnectsAndDisconnectsFromTheRuntimePage() {
        val app = rule.activity.application as AndCodeApplication
        app.settings.prefs.edit().putString("adb_path", AdbDevice.appAdbPath).commit()
        val adb = app.androidControl()
        AdbDevice().use { device ->
            rule.activity.setContent {
                val nav = rememberNavController()
                MaterialTheme {
                    @Suppress("UNCHECKED_CAST")
                    NavHost(nav, "local-runtime-management") {
                        composable("local-runtime-management", content = ScreenRouteContent(app, app.newWorkspaceViewModel(), nav, 5) as @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit)
                    }
                }
            }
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
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("Wireless debugging connected on port ${device.connectPort}"))
            rule.onNodeWithText("Disconnect").performClick()
            idleUntil(30_000, { "still connected" }, rule::waitForIdle) { adb.state.value == null }
        }
    }
}
