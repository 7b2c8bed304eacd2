package app.runtime.actions

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.assertIsOff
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
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPagesRouteTest : ServerScreenTest(androidx.activity.ComponentActivity::class.java) {
    private fun show(route: String, content: (NavHostController) -> SettingsPageContent) = compose.setContent {
        val nav = rememberNavController()
        MaterialTheme { NavHost(nav, route) { composable(route) { entry -> content(nav).invoke(this, entry, currentComposer, 0) } } }
    }

    @Test
    fun aModelSwitchedOffOnTheModelVisibilityPageStaysHidden() {
        val viewModel = app.newProviderSettingsViewModel()
        val runtime = app.serverManager().find(ProviderKind.OPEN_CODE)!!
        val catalog = runBlocking { runtime.providers() }
        val provider = catalog.all.first { it.id in catalog.connected }
        val key = provider.id + "/" + provider.models.values.first().id
        show("settings-model-visibility") { SettingsPageContent(viewModel, it, 2) }
        await { compose.onAllNodesWithTag(key).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(key).performScrollTo().performClick().assertIsOff()
        assertTrue(key in AppSettingsRepository(PreferenceStore(app)).settings.value.hiddenModels)
    }

    @Test
    fun theServerInfoPageShowsTheSelectedServersVersionAndAgents() {
        val version = runBlocking { app.serverManager().activeRuntime.value!!.health() }.version
        show("settings-server-info") { SettingsPageContent(app.serverManager(), it, 0) }
        await { compose.onAllNodesWithText("Version $version").fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText("build").fetchSemanticsNodes().isNotEmpty() }
    }
}
