/*
 * Drives settings pages in the running app against the OpenCode server. One test switches off a
 * model on the model visibility page and checks the stored hidden-models setting. The other checks
 * that the server info page shows the active runtime's version. Both tests reach their page
 * through openSettings, which opens the drawer, then Settings, and then scrolls to the named row.
 */
package app.runtime.actions

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
class SettingsPagesRouteTest : ServerScreenTest() {
    /** Menu -> Settings -> the settings row [row]. */
    private fun openSettings(row: String) {
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        // performScrollTo comes first because the row may lie below the visible part of the list.
        compose.onNodeWithText(row).performScrollTo().performClick()
    }

    @Test
    fun aModelSwitchedOffOnTheModelVisibilityPageStaysHidden() {
        val runtime = app.serverManager().find(ProviderKind.OPEN_CODE)!!
        val catalog = runBlocking { runtime.providers() }
        // Picks the first catalog provider that is also connected, so that its models are listed
        // on the page.
        val provider = catalog.all.first { it.id in catalog.connected }
        // The toggle's test tag is "providerId/modelId": for example, provider "llmcode" with
        // model "llmcode-echo" gives "llmcode/llmcode-echo".
        val key = provider.id + "/" + provider.models.values.first().id
        openSettings("OpenCode")
        compose.onNodeWithText("Model visibility").performClick()
        await { shownTag(key) }
        compose.onNodeWithTag(key).performScrollTo().performClick().assertIsOff()
        // Reads the setting through a fresh repository over the app's preferences, so the check
        // covers the stored value rather than the screen's state.
        assertTrue(key in AppSettingsRepository(PreferenceStore(app)).settings.value.hiddenModels)
    }

    @Test
    fun theServerInfoPageShowsTheSelectedServersVersionAndAgents() {
        val version = runBlocking { app.serverManager().activeRuntime.value!!.health() }.version
        openSettings("Server info")
        // Waits until both the version line and some node with the text "build" are shown.
        await { shows("Version $version") && compose.onAllNodesWithText("build").fetchSemanticsNodes().isNotEmpty() }
    }
}
