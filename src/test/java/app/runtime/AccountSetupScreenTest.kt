/*
 * The Android setup screen's own step: picking the provider from the OpenCode catalog selects it in
 * the app settings (through the settings view model), and the GitHub device link opens.
 */
package app.runtime

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.account.state.AccountActions
import app.account.state.AccountUiState
import app.runtime.model.RuntimeIdle
import app.settings2.DeviceCode
import app.settings2.GitHubLoginState
import app.settings2.SettingsState
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.OpenCodeProvider
import com.dalvaro.andcode.core.api.ProviderCatalog
import com.dalvaro.andcode.runtime.local.LocalRuntimeState
import com.dalvaro.andcode.testing.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSetupScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val host: RuleChain = ComposeHost.around(rule)

    @Test fun pickingAProviderSelectsItAndTheGitHubLinkOpens() {
        val app = rule.activity.application as AndCodeApplication
        val vm = app.newProviderSettingsViewModel()
        val catalog = ProviderCatalog(listOf(OpenCodeProvider("anthropic", "Anthropic"), OpenCodeProvider("llmcode", "LLMcode")))
        val device = DeviceCode("dc", "ABCD-1234", "http://127.0.0.1/login/device", 900, 5)
        val state = SettingsState(catalog = catalog, gitHub = GitHubLoginState(device = device))
        val opened = mutableListOf<String>()
        val none = {}
        val actions = AccountActions({}, {}, {}, none, none, none, none, none, none, none)
        rule.activity.setContent {
            MaterialTheme {
                AccountSetupScreen(
                    LocalRuntimeState(RuntimeIdle), AccountUiState(), actions, state, vm::selectProvider, none,
                    { opened += it }, none, false, false, none, none,
                )
            }
        }
        rule.onNodeWithText("LLMcode").performScrollTo().performClick()
        assertEquals("llmcode", app.settingsRepository.settings.value.providerId)
        rule.onNodeWithText("ABCD-1234").assertExists()
        rule.onNodeWithText(device.verificationUri).performScrollTo().performClick()
        assertEquals(listOf(device.verificationUri), opened)
    }
}
