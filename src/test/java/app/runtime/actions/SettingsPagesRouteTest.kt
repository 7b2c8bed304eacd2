package app.runtime.actions

import com.dalvaro.andcode.testing.idleUntil
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import app.preferences.PreferenceStore
import app.runtime.ProviderKind
import app.settings.AppSettingsRepository
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPagesRouteTest {
    companion object {
        @get:ClassRule @JvmStatic val opencode = OpenCodeServer()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun await(what: String, done: () -> Boolean) = idleUntil(30_000, { "no $what" }, rule::waitForIdle, done)

    private fun app(): AndCodeApplication {
        val app = rule.activity.application as AndCodeApplication
        app.settings.prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()),
            listOf(ConnectionProfile("srv", "Server", opencode.baseUrl)))).putString("selected_connection", "srv").commit()
        app.serverManager().reload()
        return app
    }

    private fun show(route: String, content: (NavHostController) -> SettingsPageContent) = rule.activity.setContent {
        val nav = rememberNavController()
        MaterialTheme { NavHost(nav, route) { composable(route) { entry -> content(nav).invoke(this, entry, currentComposer, 0) } } }
    }

    @Test
    fun aModelSwitchedOffOnTheModelVisibilityPageStaysHidden() {
        val app = app()
        val viewModel = app.newProviderSettingsViewModel()
        val runtime = app.serverManager().find(ProviderKind.OPEN_CODE)!!
        val catalog = runBlocking { runtime.providers() }
        val provider = catalog.all.first { it.id in catalog.connected }
        val key = provider.id + "/" + provider.models.values.first().id
        show("settings-model-visibility") { SettingsPageContent(viewModel, it, 2) }
        await("models") { rule.onAllNodesWithTag(key).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(key).performScrollTo().performClick().assertIsOff()
        assertTrue(key in AppSettingsRepository(PreferenceStore(rule.activity)).settings.value.hiddenModels)
    }

    @Test
    fun theServerInfoPageShowsTheSelectedServersVersionAndAgents() {
        val app = app()
        val version = runBlocking { app.serverManager().activeRuntime.value!!.health() }.version
        show("settings-server-info") { SettingsPageContent(app.serverManager(), it, 0) }
        await("info") { rule.onAllNodesWithText("Version $version").fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithText("build").fetchSemanticsNodes().isNotEmpty() }
    }
}
