/*
 * Drives a ProviderSettingsViewModel from the app's factory against local GitHub and OpenCode
 * servers, reading results from its uiState and from the app's preferences. The tests cover a
 * denied device sign-in and loading a connection's provider catalog. They also cover a runtime
 * switch, which drops the previous runtime's provider, model and workspace.
 */
package app.settings2

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.runtime.actions.RuntimeIdSetAction
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.GitHubServer
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderSettingsViewModelTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat")
        @get:ClassRule @JvmStatic val opencode = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private fun viewModel() = app.newProviderSettingsViewModel()

    /** Lets the main looper run the view model's work until [done] holds. */
    private fun <T> awaitState(vm: ProviderSettingsViewModel, done: (SettingsState) -> T?): T {
        // Work runs both on the main looper, which is idled by hand, and on other threads, hence
        // the sleep between polls. After 20 seconds, check fails with the last state.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The first non-null value of done is returned, so one lambda both waits and picks the
            // value, as s.gitHub.device does.
            done(vm.uiState.value)?.let { return it }
            check(System.currentTimeMillis() < deadline) { "state never came: ${vm.uiState.value}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun deniedGitHubSignInShowsGitHubsAnswerAndStoresNoToken() {
        val vm = viewModel()
        // GitHubTokenSaver(vm) is the coroutine's body, run in the view model's scope.
        vm.viewModelScope.launch(block = GitHubTokenSaver(vm))
        // Waits for the device code the view model got, then denies it on the server.
        github.deny(awaitState(vm) { s -> s.gitHub.device }.userCode)
        assertEquals("access_denied", awaitState(vm) { s -> s.gitHub.err })
        assertFalse(vm.uiState.value.gitHubConnected)
        assertFalse(app.settings.prefs.contains("github_token"))
    }

    @Test
    fun anotherRuntimeClearsTheChoicesOfThePreviousOne() {
        val vm = viewModel()
        val prefs = app.settings.prefs
        val setRuntime = RuntimeIdSetAction(vm, 0)
        // The action built with 0 takes a runtime id. The one built with 1, below, takes a
        // workspace path, which it trims from " /src/app " to "/src/app".
        setRuntime("local")
        prefs.edit().putString("assistant_provider_id", "llmcode").putString("assistant_model_id", "echo").commit()
        RuntimeIdSetAction(vm, 1)(" /src/app ")
        assertEquals("/src/app", awaitState(vm) { s -> s.workspacePath })
        // Setting the runtime it already has keeps the stored provider.
        setRuntime("local")
        assertEquals("llmcode", prefs.getString("assistant_provider_id", null))
        setRuntime("srv")
        assertEquals("srv", prefs.getString("assistant_runtime_id", null))
        // Moving to another runtime removes both keys instead of keeping them.
        assertFalse(prefs.contains("assistant_provider_id") || prefs.contains("assistant_model_id"))
        // takeIf yields null while a path remains, so the wait lasts until the workspace is
        // cleared too.
        assertNull(awaitState(vm) { s -> s.takeIf { it.workspacePath == null } }.workspacePath)
    }

    @Test
    fun refreshReadsTheOpenCodeCatalogAndSignInMethods() {
        val profiles = listOf(ConnectionProfile("srv", "Server", opencode.baseUrl))
        // The connection list is written as JSON under "connections", and the controller is
        // reloaded before the view model is built.
        app.settings.prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles)).commit()
        app.agentController.reload()
        val vm = viewModel()
        vm.refreshProvider()
        val state = awaitState(vm) { s -> s.takeIf { it.catalog != null } }
        assertTrue(state.catalog!!.all.any { it.id == "llmcode" })
        assertEquals(listOf("srv"), state.connections.map { it.id })
        assertNull(state.authMessage)
    }
}
