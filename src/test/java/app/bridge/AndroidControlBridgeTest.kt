/*
 * The Android-control bridge: requests left in the runtime's workspace are answered while the
 * accessibility service runs (its polling, the window tree through UiTreeSerializer), adb commands
 * go to this device's Wireless debugging serial (device stand-in, through the app's own ADB client), and the
 * rules of the answers.
 */
package app.bridge

import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import app.common.PairingService
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.feature.androidcontrol.AndCodeAccessibilityService
import com.dalvaro.andcode.testing.AdbDevice
import java.io.File
import androidx.compose.runtime.mutableStateOf
import app.runtime.AdbConnectedStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidControlBridgeTest {
    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = AdbDevice.stopServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    /**
     * Requests go into requests/ and answers come out in responses/, both under this folder in the
     * runtime's workspace.
     */
    private val dir = File(app.filesDir, "runtime/workspace/.android-control")

    /**
     * The file name, not the id inside the JSON, names the response file that response() reads
     * back.
     */
    private fun request(name: String, json: String) {
        File(dir, "requests").mkdirs()
        File(dir, "requests/$name.json").writeText(json)
    }

    private fun response(name: String) = JSONObject(File(dir, "responses/$name.json").readText())

    /**
     * Builds a node with its class, package, text and screen bounds, and setup sets the flags each
     * test needs.
     */
    private fun node(cls: String, pkg: String, text: String?, bounds: Rect, setup: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply {
            className = cls
            packageName = pkg
            this.text = text
            setBoundsInScreen(bounds)
            setup()
        }

    @Test
    fun screenTreeIsAnsweredWithThePasswordRedacted() {
        // Device control must be on, or the bridge answers with the refusal checked in the last
        // test.
        app.settingsRepository.setAndroidDeviceControlEnabled(true)
        val root = node("android.widget.FrameLayout", "com.example.shop", null, Rect(0, 0, 1080, 1920))
        val password = node("android.widget.EditText", "com.example.shop", "hunter2", Rect(0, 100, 1080, 201)) {
            isPassword = true
            isEditable = true
            contentDescription = "Password"
        }
        val button = node("android.widget.Button", "com.example.shop", "Sign in", Rect(0, 300, 101, 351)) { isClickable = true }
        // The expected answer holds neither the root nor this node; only the EditText and the
        // Button appear, numbered @1 and @2.
        val vault = node("android.widget.TextView", "com.x8bit.bitwarden", "vault item", Rect(0, 400, 10, 410))
        listOf(password, button, vault).forEach { shadowOf(root).addChild(it) }
        val controller = Robolectric.buildService(AndCodeAccessibilityService::class.java).create()
        shadowOf(controller.get()).setRootInActiveWindow(root)
        // onServiceConnected starts the request polling, and the shadow's root is the tree that
        // the request reads.
        controller.get().onServiceConnected()
        request("001", """{"id":"r1","tool":"ui_tree"}""")
        // The poll runs on an IO thread and reads the tree on the main thread.
        val deadline = System.nanoTime() + 10_000_000_000L
        // Each pass idles the main looper so the tree read can run, and the loop fails once ten
        // seconds have passed.
        while (!File(dir, "responses/001.json").exists()) {
            check(System.nanoTime() < deadline) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        controller.destroy()
        val answer = response("001")
        assertEquals("r1", answer.getString("id"))
        assertTrue(answer.getBoolean("ok"))
        val result = answer.getJSONObject("result")
        assertFalse(result.getBoolean("truncated"))
        // Centers are integer midpoints: (0+1080)/2 = 540 and (100+201)/2 = 150 for the field, and
        // (0+101)/2 = 50 and (300+351)/2 = 325 for the button; the password text becomes
        // [REDACTED].
        val expected = JSONArray(
            """[{"ref":"@1","bounds":[0,100,1080,201],"center":[540,150],"type":"EditText","text":"[REDACTED]",
               |"editable":true,"password":true},
               |{"ref":"@2","bounds":[0,300,101,351],"center":[50,325],"type":"Button","text":"Sign in","clickable":true}]""".trimMargin(),
        )
        assertEquals(expected.toString(), result.getJSONArray("nodes").toString())
        // The file of an answered request is removed from requests.
        assertFalse(File(dir, "requests/001.json").exists())
    }

    @Test
    fun adbCommandRunsOnThisDevicesSerial() = runBlocking<Unit> {
        // Points the app's ADB client at the binary that AdbDevice provides.
        app.settings.prefs.edit().putString("adb_path", AdbDevice.appAdbPath).commit()
        val adb = app.androidControl()
        // The enabled check always returns true here, so only the ADB connection decides the
        // answer.
        val bridge = AndroidBridgeHandler(app.wirelessAdbConnector, dir, { true })
        request("a", """{"id":"a","tool":"adb","args":{"command":"get-state"}}""")
        bridge.processPendingRequests()
        // Before pairing, the command is refused with ok false and an error that starts with the
        // not-connected text.
        assertEquals(false, response("a").getBoolean("ok"))
        assertTrue(response("a").getString("error").startsWith("Wireless ADB is not connected"))
        AdbDevice().use { device ->
            PairingService.startPairing(PairingService(adb, device.pairPort, device.code))
            adb.connect(device.connectPort)
            request("b", """{"id":"b","tool":"adb","args":{"command":"get-state"}}""")
            bridge.processPendingRequests()
            val result = response("b").getJSONObject("result")
            assertEquals(0, result.getInt("exitCode"))
            // adb get-state prints device for a connected device, and trim drops the trailing
            // newline.
            assertEquals("device", result.getString("output").trim())
            adb.disconnect()
        }
    }

    @Test
    fun startupShowsTheAdbStateWithTheRuntimeState() = runBlocking<Unit> {
        val shown = mutableStateOf<Any?>(null)
        // appStartup runs on an IO thread and writes into shown a pair of the ADB state and the
        // chat runtime state.
        val startup = launch(Dispatchers.IO) { appStartup(app, app, shown) }
        app.androidControl().state.value = AdbConnectedStatus(5555)
        // Polls every 20 ms for up to 10 s until shown holds the ADB status set above, paired with
        // the runtime's current state.
        withTimeout(10_000) { while (shown.value != (AdbConnectedStatus(5555) to app.chatRuntime().state.value)) delay(20) }
        startup.cancel()
        // Clears the ADB state set above once the startup is cancelled.
        app.androidControl().state.value = null
    }

    @Test
    fun requestsAreRefusedWhileDeviceControlIsOff() {
        // Here the check reads the stored setting, which this test never turns on, so the request
        // is refused with the exact JSON below.
        val bridge = AndroidBridgeHandler(app.wirelessAdbConnector, dir, { app.settingsRepository.settings.value.androidDeviceControlEnabled })
        request("x", """{"id":"x","tool":"ui_tree"}""")
        bridge.processPendingRequests()
        assertEquals("""{"id":"x","ok":false,"error":"Android device control is off in AndCode's settings"}""", File(dir, "responses/x.json").readText())
    }

    @Test
    fun treeIsCutAtTheNodeLimitAndTheDepthLimit() {
        // Makes a TextView snapshot with zero bounds and every flag false; its children build the
        // tree.
        fun leaf(text: String, children: List<UiNodeSnapshot> = emptyList()) =
            UiNodeSnapshot("android.widget.TextView", "p", text, null, null, 0, 0, 0, 0, false, false, false, false, false, false, children)
        // In this tree a holds b and d, and b holds c, so a is at depth 0, b and d at depth 1, and
        // c at depth 2.
        val root = leaf("a", listOf(leaf("b", listOf(leaf("c"))), leaf("d")))
        // With 2 as the first limit, output stops after a and b in depth-first order, and
        // truncated is set.
        val (capped, truncated) = UiTreeSerializer.serializeUiTree(root, 2, 10)
        assertEquals(listOf("a", "b"), (0 until capped.length()).map { capped.getJSONObject(it).getString("text") })
        assertTrue(truncated)
        // With 1 as the second limit, c at depth 2 is dropped while a, b and d remain; a cut by
        // depth leaves truncated false.
        val (shallow, cut) = UiTreeSerializer.serializeUiTree(root, 10, 1)
        assertEquals(listOf("a", "b", "d"), (0 until shallow.length()).map { shallow.getJSONObject(it).getString("text") })
        assertFalse(cut)
    }
}
