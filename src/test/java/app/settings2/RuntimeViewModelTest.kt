/*
 * Registers three MCP servers on a connected OpenCode runtime and checks what RuntimeViewModel
 * then reports: all of them listed, only some counted as enabled, and toggling allowed.
 */
package app.settings2

import androidx.test.core.app.ApplicationProvider
import app.runtime.ProviderKind
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalvaro.andcode.testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class RuntimeViewModelTest {
    companion object {
        @get:ClassRule @JvmStatic val opencode = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /**
     * Each test's connection is undone after it, so the next test starts disconnected.
     */
    @After fun disconnectApp() = RuntimeLayerTest.disconnect(app)

    @Test
    fun mcpServersOfTheOpenCodeRuntimeAreListedWithTheEnabledOnes() {
        RuntimeLayerTest.connect(app, opencode.profile())
        val agents = app.runtimeRegistry()
        // The registry holds an OpenCode runtime once connect has run.
        val runtime = agents.find(ProviderKind.OPEN_CODE)!!
        runBlocking {
            // Each server is a local one with the given enabled flag.
            for ((name, enabled) in listOf("docs" to true, "local" to false, "and-code-android" to true)) {
                runtime.addMcpServer(buildJsonObject {
                    put("name", name)
                    put("config", buildJsonObject {
                        put("type", "local")
                        put("command", buildJsonArray { add(JsonPrimitive("true")) })
                        put("enabled", enabled)
                    })
                })
            }
        }
        // The view model is built after the servers exist, so its first load already sees them.
        val vm = RuntimeViewModel(agents, ProviderKind.OPEN_CODE, "OpenCode", opencode.directory.path, "opencode.json")
        // Polls until servers have arrived and loading has ended; the lambda builds the failure
        // message from the last state.
        idleUntil(20_000, { "servers never came: ${vm.stateFlow.value}" }) { vm.stateFlow.value.servers.isNotEmpty() && !vm.stateFlow.value.isLoading }
        val state = vm.stateFlow.value
        // containsAll leaves room for servers the runtime lists besides these three.
        assertTrue(state.servers.map { it.name }.containsAll(listOf("docs", "local", "and-code-android")))
        // Disabled servers, and the app's own bridge server, do not count as enabled.
        assertEquals(setOf("docs"), state.enabledServers)
        assertTrue(state.canToggleServers)
    }
}
